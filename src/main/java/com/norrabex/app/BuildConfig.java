package com.norrabex.app;

public final class BuildConfig {
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_URL = "https://backend.example/api";
    public static final String APPLICATION_ID = "com.norrabex.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
}
