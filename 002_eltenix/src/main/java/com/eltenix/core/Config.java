package com.eltenix.core;

/**
 * <code>Config</code> class
 * <p/>
 * Public config for the SDK - some of the values can be changed here
 */

public final class Config {

    /**
     * Current version of the SDK
     */
    public static final String VERSION = "1.13.9";

    /**
     * Specifies whether the logs will be printed to the console.
     */
    public static final boolean DEVELOP_LOG_ACTIVE = false;

    /**
     * Holds constants only, so instances are never created.
     */
    private Config() {}
}
