package com.torvitix.driver.utility;

/**
 * App-wide flags shared between the screens, the PubNub listener and the FCM service.
 */
public class VariableConstants {
    public static boolean IS_APP_LIVE = false;
    public static boolean IS_BOOKING_STATE = false;
    public static boolean IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
    public static boolean IS_LOCATION_FIND = false;
    public static boolean IS_MESSAGE_RECEIVED_FROM_FCM = false;
    public static boolean IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
    /** The driver's current bearing in degrees, set on each location update. */
    public static double driverCurrentBearing = 0;
}
