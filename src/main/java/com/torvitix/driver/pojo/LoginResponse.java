/*
 * Holds the fields Gson reads from a login reply: the error fields, the session token, the
 * driver's identity and profile picture, and the PubNub publish and subscribe keys and channel
 * names for real-time messaging.
 */
package com.torvitix.driver.pojo;

/**
 * Response of the driverlogin API. errNum and errFlag arrive as numbers or numeric text.
 */
public class LoginResponse {
    /**
     * Kept as String so both a JSON number and numeric text deserialize; callers must parse these
     * before comparing them as numbers.
     */
    private String errNum;
    private String errFlag;
    private String errMsg;
    private String sessionToken;
    private String driverId;
    private String driverName;
    private String phone;
    private String pubnubPublishKey;
    private String pubnubSubscribeKey;
    private String presenceChn;
    private String serverChannel;
    private String chatChannel;
    private String profilePic;

    /**
     * No setters exist, so every field here is filled only by deserialization.
     */
    public String getErrNum() {
        return errNum;
    }

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPubnubPublishKey() {
        return pubnubPublishKey;
    }

    public String getPubnubSubscribeKey() {
        return pubnubSubscribeKey;
    }

    public String getPresenceChn() {
        return presenceChn;
    }

    public String getServerChannel() {
        return serverChannel;
    }

    public String getChatChannel() {
        return chatChannel;
    }

    public String getProfilePic() {
        return profilePic;
    }
}
