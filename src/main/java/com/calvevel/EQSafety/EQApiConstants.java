/*
 * String constants for the package: the four notification type tags, matching the lowercase types
 * EQBaseMessageDialog switches on, and the config-loaded broadcast action.
 */
package com.calvevel.EQSafety;

public class EQApiConstants {

    public static final String NOTIFICATION_TYPE_EMERGENCY = "emergency";
    public static final String NOTIFICATION_TYPE_NORMAL = "message";
    public static final String NOTIFICATION_TYPE_PARKING = "parking";
    public static final String NOTIFICATION_TYPE_ROUTE = "route";

    public static final String EQ_CONFIGAPI_LOADED = "EQAPIConfigLoaded";
}
