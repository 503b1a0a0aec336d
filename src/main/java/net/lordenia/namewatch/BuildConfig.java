package net.lordenia.namewatch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.lordenia.namewatch";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "3.1.1";
    public static final String DISTRIBUTION = "website";
}
