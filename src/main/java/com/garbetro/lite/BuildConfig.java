package com.garbetro.lite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garbetro.lite";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "1.0.12";
    public static final String OAK = "YOUR_APP_KEY";
    public static final String UTSVersion = "42304234344534";
}
