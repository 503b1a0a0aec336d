// Stand-in for Capacitor's Android runtime (see README).
package com.getcapacitor;

public enum PermissionState { GRANTED, PROMPT }
