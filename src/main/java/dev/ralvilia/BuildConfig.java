package dev.ralvilia;

/**
 * Build configuration
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.ralvilia";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "1.0.0";
    
    /**
     * Privacy policy URL
     */
    public static final String PRIVACY_POLICY_URL = "";
}
