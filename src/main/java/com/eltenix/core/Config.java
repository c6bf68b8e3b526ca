package com.eltenix.core;

/**
 * This class contains common constants
 */
public final class Config {

    /**
     * Private constructor blocks instantiating this constants-only class.
     */
    private Config() {
    }

    /**
     * Same string as BuildConfig.VERSION_NAME; change both together.
     */
    public static final String VERSION = "1.13.10";

    public static final boolean DEVELOP_LOG_ACTIVE = false;

}
