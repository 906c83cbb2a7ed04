/*
 * Holds backend endpoint addresses as constants built at class load by appending a path to
 * HOST_URL, plus fixed web and social page addresses.
 */
package com.torvitix.driver.utility;

public class ServiceUrls {

    // The backend address is a setting (system property driver.host.url), reached over HTTPS by default;
    // tests and runs point it at the plain-HTTP replacement on this machine.
    public static final String HOST_URL = System.getProperty("driver.host.url", "https://203.0.113.10:8088/");

    /**
     * Each endpoint is the base plus a path, so HOST_URL must end with '/'; the property is read
     * once, when the class initialises, so changing it later does not alter these values.
     */
    public static final String REGISTRATION_URL = HOST_URL + "driversignup";
    public static final String LOGIN_URL = HOST_URL + "driverlogin";

    public static final String GET_MASTER_PROFILE = HOST_URL + "getdriverprofile";
    public static final String FORGOT_PASSWORD_URL = HOST_URL + "forgotpassword";
    public static final String LOG_OUT_URL = HOST_URL + "driverlogout";
    /**
     * Target of the location POST that MyService.publishLocation makes every five seconds.
     */
    public static final String LATLNG_UPDATE = HOST_URL + "LatLng";
    public static final String UPDATE_ORDER_STATUS = HOST_URL + "updateOrderReqRes";
    public static final String GET_DRIVER_STATUS = HOST_URL + "getdriverstatus";
    public static final String GET_BOOKING_HISTORY = HOST_URL + "gethistory";
    public static final String DRIVER_APPTS = HOST_URL + "driverAppts";

    public static final String CHECK_TIME = HOST_URL + "bookingAck";
    public static final String ABORT_APT_URL = HOST_URL + "abortJourney";
    public static final String MAKE_ONLINE_OFFLINE = HOST_URL + "onlinoffline";
    public static final String EDIT_ORDER = HOST_URL + "editorder";

    public static final String PHONE_VERIFICATION = HOST_URL + "phoneverification";
    public static final String EMAIL_VERIFICATION = HOST_URL + "emailverificationdriver";

    //chat history
    public static final String CHAT_HISTORY = HOST_URL + "chatHistory";


    /**
     * These five pages do not use HOST_URL and stay the same whatever the property is set to.
     */
    public static final String PRIVACY_POLICY_URL = "http://www.courierapp.example/courierapp/privacy.php";
    public static final String TERMS_CONDITIONS_URL = "http://www.courierapp.example/courierapp/terms.php";
    public static final String APP_WEB_URL = "http://www.acmecourier.example/";
    public static final String APP_FB_URL = "https://www.facebook.com/acmecourier";
    public static final String APP_TWITTER_URL = "https://twitter.com/acmecourier";
}
