package com.bralevio.v2.rc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "applet";
    public static final int VERSION_CODE = 400201;
    public static final String VERSION_NAME = "4.2.1";
    public static final String APPLICATION_ID = "com.bralevio.wls_1182916457.rc";
}
