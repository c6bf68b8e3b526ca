/*
 * Declares two public string constants that serve as keys for registration progress flags.
 */
package com.eltenix.push.data.consts;

/**
 * Registration constants.
 */
public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
