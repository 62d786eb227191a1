package nl.lansavik.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "nl.lansavik.app";
    public static final String BUILD_TYPE = "release";
    // Field from default config.
    public static final String BASE_URL = "https://app.sample-host.example";
    // Field from default config.
    public static final int VERSION_CODE = 32;
    // Field from default config.
    public static final String VERSION_NAME = "1.3.15";
}
