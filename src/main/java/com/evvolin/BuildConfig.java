package com.evvolin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvolin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tencent";
    public static final int VERSION_CODE = 62;
    public static final String VERSION_NAME = "2019.02.21";
    public static final boolean TEST_MODE = false;
}
