// Stand-in for Capacitor's Android runtime (see README): a method the bridge calls after a
// permission request.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
