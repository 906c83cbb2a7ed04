/*
 * Wraps one private SharedPreferences file with typed getter and setter pairs for login state,
 * device and push data, PubNub keys and channels, location, and the state of the current booking.
 * Each instance gets one editor in its constructor, and each setter shown commits right after its
 * put, so a value is on disk when the setter returns and a new SessionManager on the same file
 * sees it. clearSession wipes the file, which sends every getter back to its default.
 */
package com.torvitix.driver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.torvitix.driver.pojo.NewBookingData;

/**
 * The driver's session, kept in the "DriverSession" SharedPreferences. String values default to
 * "", booleans to false and numbers to 0 unless a getter says otherwise.
 */
public class SessionManager {
    /**
     * This is the only file this class touches; Utility.getDeviceId keeps its id in a separate
     * file, so clearSession does not change it.
     */
    private static final String PREF_NAME = "DriverSession";

    /**
     * The key strings are what is stored on disk: renaming a constant is harmless, but changing
     * its text makes installed apps lose the value saved under the old key.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_IS_NEW_FCM_TOKEN_GENERATED = "isNewFCMTokenGenerated";
    private static final String KEY_SELECTED_LANGUAGE = "selectedLanguage";
    private static final String KEY_SPLASH_REFRESHED = "splashRefreshed";
    private static final String KEY_IS_DRIVER_LOGGED_IN = "isDriverLoggedIn";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_DRIVER_ID = "driverId";
    private static final String KEY_DRIVER_EMAIL_ID = "driverEmailId";
    private static final String KEY_DRIVER_FIRST_NAME = "driverFirstName";
    private static final String KEY_DRIVER_PHONE_NO = "driverPhoneNo";
    private static final String KEY_DRIVER_PROFILE_PIC_URL = "driverProfilePicUrl";
    private static final String KEY_DRIVER_PROFILE_PIC_PATH = "driverProfilePicPath";
    private static final String KEY_VEH_TYPE_ID = "vehTypeId";
    private static final String KEY_PUBNUB_PUBLISH_KEY = "pubnubPublishKey";
    private static final String KEY_PUBNUB_SUBSCRIBE_KEY = "pubnubSubscribeKey";
    private static final String KEY_PRESENCE_CHANNEL = "presenceChannel";
    private static final String KEY_SERVER_CHANNEL = "serverChannel";
    private static final String KEY_CHAT_CHANNEL = "chatChannel";
    private static final String KEY_DRIVER_CHANNEL = "driverChannel";
    private static final String KEY_PAS_CHANNEL = "pasChannel";
    private static final String KEY_IS_PUBNUB_SUBSCRIBED = "isPubnubSubscribed";
    /**
     * Latitude and longitude are stored as text, so the setters take strings and the getters parse
     * them into doubles.
     */
    private static final String KEY_DRIVER_CURRENT_LAT = "driverCurrentLat";
    private static final String KEY_DRIVER_CURRENT_LNG = "driverCurrentLng";
    private static final String KEY_IS_DRIVER_ON_JOB = "isDriverOnJob";
    /**
     * The stored text keeps its own spelling, which differs from the constant's name; it must stay
     * as it is to keep reading saved values.
     */
    private static final String KEY_IS_HOME_FRAG_OPENED = "isHomeFragIsOpend";
    private static final String KEY_IS_DISTANCE_CALCULATOR_STARTED = "isDistanceCalculatorStarted";
    private static final String KEY_IS_NEW_BOOKING = "isNewBooking";
    private static final String KEY_LAST_BOOKING_ID = "lastBookingId";
    /**
     * Stored with putLong; reading this key with getInt or getString would throw
     * ClassCastException.
     */
    private static final String KEY_RCVD_SYS_MILI_SEC = "rcvdSysMiliSec";
    /**
     * Holds a whole NewBookingData object as Gson JSON text rather than one field per key.
     */
    private static final String KEY_NEW_BOOKING_DATA = "newBookingData";
    private static final String KEY_ORDER_ID_CHANNEL = "orderIdChannel";
    private static final String KEY_LAST_BOOKING_ID_CHANNEL = "lastBookingIDChannel";
    private static final String KEY_DRIVER_STATUS_ON_BOOKING = "driverStatusOnBooking";
    private static final String KEY_IS_ORDER_STARTED = "isOrderStarted";
    private static final String KEY_IS_JOB_ACCEPTED = "isJobAccepted";
    private static final String KEY_JOB_ACCEPTED_TIME = "jobAcceptedTime";
    private static final String KEY_IS_SIGNATURE_TAKEN = "isSignatureTaken";
    private static final String KEY_IS_ARVD_AT_SHOP = "isArvdAtShop";
    private static final String KEY_ELAPSED_TIME_SHOP_TO_DELIVER = "elapsedTimeShopToDeliver";
    /**
     * Kept as text so "-1" can stand for no stored pause time.
     */
    private static final String KEY_TIME_AT_ACT_PAUSED_ARVD_AT_SHOP = "timeAtActPausedArvdAtShop";

    private SharedPreferences pref;
    /**
     * One editor is shared by all setters of this instance; puts collect in it until the next
     * commit writes them together.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The editor is taken once here, so every setter on this instance writes through the same
        // Editor object.
        editor = pref.edit();
    }

    /**
     * Removes everything stored: used on log out and on an expired session.
     */
    public void clearSession() {
        // clear only marks all keys for removal; on commit the clear is applied before any puts in
        // the same batch, whatever order they were made in.
        editor.clear();
        // commit writes on the calling thread before returning, so the cleared file is on disk
        // when clearSession returns.
        editor.commit();
    }

    // Device and push token

    public String getDeviceId() {
        // Empty string until setDeviceId stores a value, and again after clearSession.
        return pref.getString(KEY_DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        editor.putString(KEY_DEVICE_ID, deviceId);
        // Each setter commits at once rather than batching, so a crash right after a setter
        // returns still keeps that value.
        editor.commit();
    }

    public String getRegId() {
        return pref.getString(KEY_REG_ID, "");
    }

    public void setRegId(String regId) {
        editor.putString(KEY_REG_ID, regId);
        editor.commit();
    }

    public boolean getIsNewFCMTokenGenerated() {
        // false until a setter stores true, and false again after clearSession.
        return pref.getBoolean(KEY_IS_NEW_FCM_TOKEN_GENERATED, false);
    }

    public void setIsNewFCMTokenGenerated(boolean isNewFCMTokenGenerated) {
        editor.putBoolean(KEY_IS_NEW_FCM_TOKEN_GENERATED, isNewFCMTokenGenerated);
        editor.commit();
    }

    /**
     * The app's language code, "en" when none was chosen.
     */
    public String getSelectedLanguage() {
        return pref.getString(KEY_SELECTED_LANGUAGE, "en");
    }

    public boolean getSplashRefreshed() {
        // Reads false on a fresh install and after clearSession.
        return pref.getBoolean(KEY_SPLASH_REFRESHED, false);
    }

    public void setSplashRefreshed(boolean splashRefreshed) {
        editor.putBoolean(KEY_SPLASH_REFRESHED, splashRefreshed);
        editor.commit();
    }

    // Driver

    public boolean getIsDriverLoggedIn() {
        // false after clearSession, so a cleared session reads as logged out.
        return pref.getBoolean(KEY_IS_DRIVER_LOGGED_IN, false);
    }

    public void setIsDriverLoggedIn(boolean isDriverLoggedIn) {
        editor.putBoolean(KEY_IS_DRIVER_LOGGED_IN, isDriverLoggedIn);
        editor.commit();
    }

    public String getSessionToken() {
        // Empty until a value is stored and again after clearSession; callers get "" and never
        // null.
        return pref.getString(KEY_SESSION_TOKEN, "");
    }

    public void setSessionToken(String sessionToken) {
        editor.putString(KEY_SESSION_TOKEN, sessionToken);
        editor.commit();
    }

    public String getDriverId() {
        // Kept as text, so an empty string and not 0 means no id is stored.
        return pref.getString(KEY_DRIVER_ID, "");
    }

    public void setDriverId(String driverId) {
        editor.putString(KEY_DRIVER_ID, driverId);
        editor.commit();
    }

    public String getDriverEmailId() {
        return pref.getString(KEY_DRIVER_EMAIL_ID, "");
    }

    public void setDriverEmailId(String driverEmailId) {
        editor.putString(KEY_DRIVER_EMAIL_ID, driverEmailId);
        editor.commit();
    }

    public String getDriverFirstName() {
        return pref.getString(KEY_DRIVER_FIRST_NAME, "");
    }

    public void setDriverFirstName(String driverFirstName) {
        editor.putString(KEY_DRIVER_FIRST_NAME, driverFirstName);
        editor.commit();
    }

    public String getDriverPhoneNo() {
        return pref.getString(KEY_DRIVER_PHONE_NO, "");
    }

    public void setDriverPhoneNo(String driverPhoneNo) {
        editor.putString(KEY_DRIVER_PHONE_NO, driverPhoneNo);
        editor.commit();
    }

    public String getDriverProfilePicUrl() {
        return pref.getString(KEY_DRIVER_PROFILE_PIC_URL, "");
    }

    public void setDriverProfilePicUrl(String driverProfilePicUrl) {
        editor.putString(KEY_DRIVER_PROFILE_PIC_URL, driverProfilePicUrl);
        editor.commit();
    }

    /**
     * Local file of the downloaded profile picture.
     */
    public void setDriverProfilePicPath(String driverProfilePicPath) {
        // Written here under its own key; clearSession removes it along with the URL above.
        editor.putString(KEY_DRIVER_PROFILE_PIC_PATH, driverProfilePicPath);
        editor.commit();
    }

    public String getVehTypeId() {
        // No setter is shown here, so this reads "" unless some value is stored under the
        // vehTypeId key.
        return pref.getString(KEY_VEH_TYPE_ID, "");
    }

    // PubNub keys and channels

    public String getPubnubPublishKey() {
        // Both PubNub keys read "" when unset or after clearSession.
        return pref.getString(KEY_PUBNUB_PUBLISH_KEY, "");
    }

    public void setPubnubPublishKey(String pubnubPublishKey) {
        editor.putString(KEY_PUBNUB_PUBLISH_KEY, pubnubPublishKey);
        editor.commit();
    }

    public String getPubnubSubscribeKey() {
        return pref.getString(KEY_PUBNUB_SUBSCRIBE_KEY, "");
    }

    public void setPubnubSubscribeKey(String pubnubSubscribeKey) {
        editor.putString(KEY_PUBNUB_SUBSCRIBE_KEY, pubnubSubscribeKey);
        editor.commit();
    }

    /**
     * Every channel getter falls back to "" when nothing is stored.
     */
    public String getPresenceChannel() {
        return pref.getString(KEY_PRESENCE_CHANNEL, "");
    }

    public void setPresenceChannel(String presenceChannel) {
        editor.putString(KEY_PRESENCE_CHANNEL, presenceChannel);
        editor.commit();
    }

    public String getServerChannel() {
        return pref.getString(KEY_SERVER_CHANNEL, "");
    }

    public void setServerChannel(String serverChannel) {
        editor.putString(KEY_SERVER_CHANNEL, serverChannel);
        editor.commit();
    }

    public String getChatChannel() {
        return pref.getString(KEY_CHAT_CHANNEL, "");
    }

    public void setChatChannel(String chatChannel) {
        editor.putString(KEY_CHAT_CHANNEL, chatChannel);
        editor.commit();
    }

    public String getDriverChannel() {
        // Getter only here, like getPasChannel below; both read "" unless a value sits under their
        // keys.
        return pref.getString(KEY_DRIVER_CHANNEL, "");
    }

    public String getPasChannel() {
        return pref.getString(KEY_PAS_CHANNEL, "");
    }

    public boolean getIsPubnubSubscribed() {
        // Reset to false by clearSession along with every other flag in this file.
        return pref.getBoolean(KEY_IS_PUBNUB_SUBSCRIBED, false);
    }

    public void setIsPubnubSubscribed(boolean isPubnubSubscribed) {
        editor.putBoolean(KEY_IS_PUBNUB_SUBSCRIBED, isPubnubSubscribed);
        editor.commit();
    }

    // Location and duty

    /**
     * Last known latitude, 0 when none is stored.
     */
    public double getDriverCurrentLat() {
        // Parses the stored text: with nothing stored the default "0" gives 0.0, and "12.97" gives
        // 12.97; text that is not a number makes parseDouble throw NumberFormatException, so
        // setters must be given numeric strings.
        return Double.parseDouble(pref.getString(KEY_DRIVER_CURRENT_LAT, "0"));
    }

    public void setDriverCurrentLat(String driverCurrentLat) {
        editor.putString(KEY_DRIVER_CURRENT_LAT, driverCurrentLat);
        editor.commit();
    }

    /**
     * Last known longitude, 0 when none is stored.
     */
    public double getDriverCurrentLng() {
        // Works like getDriverCurrentLat on its own key: nothing stored gives 0.0.
        return Double.parseDouble(pref.getString(KEY_DRIVER_CURRENT_LNG, "0"));
    }

    public void setDriverCurrentLng(String driverCurrentLng) {
        editor.putString(KEY_DRIVER_CURRENT_LNG, driverCurrentLng);
        editor.commit();
    }

    public boolean getIsDriverOnJob() {
        // false until set, and again after clearSession.
        return pref.getBoolean(KEY_IS_DRIVER_ON_JOB, false);
    }

    public void setIsDriverOnJob(boolean isDriverOnJob) {
        editor.putBoolean(KEY_IS_DRIVER_ON_JOB, isDriverOnJob);
        editor.commit();
    }

    public boolean getIsHomeFragIsOpend() {
        // Reads the key spelled "isHomeFragIsOpend" on disk.
        return pref.getBoolean(KEY_IS_HOME_FRAG_OPENED, false);
    }

    public void setIsHomeFragIsOpend(boolean isHomeFragIsOpend) {
        editor.putBoolean(KEY_IS_HOME_FRAG_OPENED, isHomeFragIsOpend);
        editor.commit();
    }

    public boolean getIsDistanceCalculatorStarted() {
        // Getter only here; it reads false unless the key holds true.
        return pref.getBoolean(KEY_IS_DISTANCE_CALCULATOR_STARTED, false);
    }

    // New booking offers

    public boolean getIsNewBooking() {
        return pref.getBoolean(KEY_IS_NEW_BOOKING, false);
    }

    public void setIsNewBooking(boolean isNewBooking) {
        editor.putBoolean(KEY_IS_NEW_BOOKING, isNewBooking);
        editor.commit();
    }

    public String getLastBookingId() {
        // Text id, "" when no booking id is stored.
        return pref.getString(KEY_LAST_BOOKING_ID, "");
    }

    public void setLastBookingId(String lastBookingId) {
        editor.putString(KEY_LAST_BOOKING_ID, lastBookingId);
        editor.commit();
    }

    /**
     * System time in milliseconds when the last booking offer arrived.
     */
    public long getRcvdSysMiliSec() {
        // 0 when nothing is stored, since the key is written with putLong.
        return pref.getLong(KEY_RCVD_SYS_MILI_SEC, 0);
    }

    public void setRcvdSysMiliSec(long rcvdSysMiliSec) {
        editor.putLong(KEY_RCVD_SYS_MILI_SEC, rcvdSysMiliSec);
        editor.commit();
    }

    /**
     * The last booking offer, or null when none is stored.
     */
    public NewBookingData getNewBookingData() {
        // With nothing stored the default null reaches Gson, whose fromJson returns null for a
        // null string; otherwise the JSON written by setNewBookingsData is turned back into an
        // object.
        return new Gson().fromJson(pref.getString(KEY_NEW_BOOKING_DATA, null), NewBookingData.class);
    }

    public void setNewBookingsData(NewBookingData newBookingData) {
        // Gson writes the object's fields as JSON; passing null stores the text "null", which
        // getNewBookingData reads back as null.
        editor.putString(KEY_NEW_BOOKING_DATA, new Gson().toJson(newBookingData));
        editor.commit();
    }

    // Current booking

    public String getOrderIdChannel() {
        // Utility.clearLastBookingDtls resets this and the next channel to "" rather than removing
        // the keys, so getters still return "".
        return pref.getString(KEY_ORDER_ID_CHANNEL, "");
    }

    public void setOrderIdChannel(String orderIdChannel) {
        editor.putString(KEY_ORDER_ID_CHANNEL, orderIdChannel);
        editor.commit();
    }

    public String getLastBookingIDChannel() {
        return pref.getString(KEY_LAST_BOOKING_ID_CHANNEL, "");
    }

    public void setLastBookingIDChannel(String lastBookingIDChannel) {
        editor.putString(KEY_LAST_BOOKING_ID_CHANNEL, lastBookingIDChannel);
        editor.commit();
    }

    public String getDriverStatusOnBooking() {
        // Text status; clearLastBookingDtls sets it back to "".
        return pref.getString(KEY_DRIVER_STATUS_ON_BOOKING, "");
    }

    public void setDriverStatusOnBooking(String driverStatusOnBooking) {
        editor.putString(KEY_DRIVER_STATUS_ON_BOOKING, driverStatusOnBooking);
        editor.commit();
    }

    public boolean getIsOrderStarted() {
        // clearLastBookingDtls sets this and the other booking flags back to false when a booking
        // ends.
        return pref.getBoolean(KEY_IS_ORDER_STARTED, false);
    }

    public void setIsOrderStarted(boolean isOrderStarted) {
        editor.putBoolean(KEY_IS_ORDER_STARTED, isOrderStarted);
        editor.commit();
    }

    public void setIsJobAccepted(boolean isJobAccepted) {
        // Setter only here; clearLastBookingDtls writes false so the next job starts unaccepted.
        editor.putBoolean(KEY_IS_JOB_ACCEPTED, isJobAccepted);
        editor.commit();
    }

    /**
     * GMT time ("yyyy-MM-dd HH:mm:ss") when the current job was accepted.
     */
    public String getJobAcceptedTime() {
        return pref.getString(KEY_JOB_ACCEPTED_TIME, "");
    }

    public void setJobAcceptedTime(String jobAcceptedTime) {
        // Utility.getCurrentGmtTime gives text in this format, and clearLastBookingDtls stores ""
        // here.
        editor.putString(KEY_JOB_ACCEPTED_TIME, jobAcceptedTime);
        editor.commit();
    }

    public boolean getIsSignatureTaken() {
        // false until a signature is recorded as taken, and again after clearLastBookingDtls.
        return pref.getBoolean(KEY_IS_SIGNATURE_TAKEN, false);
    }

    public void setIsSignatureTaken(boolean isSignatureTaken) {
        editor.putBoolean(KEY_IS_SIGNATURE_TAKEN, isSignatureTaken);
        editor.commit();
    }

    public boolean getIsArvdAtShop() {
        // Reset to false by clearLastBookingDtls together with the timer values below.
        return pref.getBoolean(KEY_IS_ARVD_AT_SHOP, false);
    }

    public void setIsArvdAtShop(boolean isArvdAtShop) {
        editor.putBoolean(KEY_IS_ARVD_AT_SHOP, isArvdAtShop);
        editor.commit();
    }

    /**
     * Seconds counted by the reached-store timer before the screen was paused.
     */
    public int getElapsedTimeShopToDeliver() {
        // Stored with putInt; Utility.getDurationString turns such a count into text, e.g. 90
        // gives "00:01:30".
        return pref.getInt(KEY_ELAPSED_TIME_SHOP_TO_DELIVER, 0);
    }

    public void setElapsedTimeShopToDeliver(int elapsedTimeShopToDeliver) {
        // clearLastBookingDtls writes 0 here so the next booking's timer starts from zero.
        editor.putInt(KEY_ELAPSED_TIME_SHOP_TO_DELIVER, elapsedTimeShopToDeliver);
        editor.commit();
    }

    /**
     * System time in milliseconds (as text) when the reached-store screen was paused, "-1" when
     * none.
     */
    public String getTimeAtActPausedArvdAtShop() {
        return pref.getString(KEY_TIME_AT_ACT_PAUSED_ARVD_AT_SHOP, "-1");
    }

    public void setTimeAtActPausedArvdAtShop(String timeAtActPausedArvdAtShop) {
        // clearLastBookingDtls writes "-1" here, the same as the getter's default, so a reset and
        // a fresh install read alike.
        editor.putString(KEY_TIME_AT_ACT_PAUSED_ARVD_AT_SHOP, timeAtActPausedArvdAtShop);
        editor.commit();
    }
}
