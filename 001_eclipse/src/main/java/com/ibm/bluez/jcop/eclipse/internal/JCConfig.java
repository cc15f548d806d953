package com.ibm.bluez.jcop.eclipse.internal;

/**
 * Configuration class. For the time-limited version,
 * TIME_LIMITED has to be set to true. Furthermore, the expiration
 * date can be specified below, if needed.
 */
public class JCConfig {
    /**
     * Set to true if the release must time out.
     */
    public static final boolean TIME_LIMITED = false;
    /**
     * Set to false if no activation is required.
     */
    public static final boolean ACT_REQUIRED = true;
    /**
     * Set to true to enable debug functionality.
     */
    public static final boolean DEBUG = false;

    /**
     * The year of the expiration date.
     */
    public static final int TL_YEAR = 1981;

    /**
     * The month of the expiration date. January = 0.
     */
    public static final int TL_MONTH = 0;

    /**
     * The day of the expiration date. Starts at 1.
     */
    public static final int TL_DAY = 15;
}
