/*
 * Keeps one process-wide PubNub client for the driver app, built from keys and identity read from
 * SessionManager, and carries realtime traffic both ways. subscribe joins the presence channel and
 * the driver-id channel and attaches one listener. That listener parses each message as
 * NewBookingData and, by its action value, either stores a new booking and opens MainActivity or
 * hands it to the home screen, or broadcasts cancel and chat intents and posts a system
 * notification. Outgoing order-status, location and cancel maps all pass through publishOnPubnub
 * to channels taken from the session. The singleton, configuration and client are static, so
 * stopPubnub clears them and the next getInstance builds fresh ones.
 */
package com.torvitix.driver.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.torvitix.driver.R;
import com.torvitix.driver.home.ChatActivity;
import com.torvitix.driver.home.HomeFragment;
import com.torvitix.driver.home.MainActivity;
import com.torvitix.driver.pojo.Chat;
import com.torvitix.driver.pojo.NewBookingData;

import java.util.Arrays;
import java.util.HashMap;

public class MyPubnub {
    private SessionManager sessionMgr;
    private static final String TAG = "MyPubnubMessage";
    /**
     * Created on the first getInstance call and set back to null by stopPubnub, which forces a
     * full rebuild on the next call.
     */
    private static MyPubnub myPubnub;
    private static PNConfiguration pnConfiguration;
    private static PubNub pubnub;
    /**
     * Application context captured once, when the singleton is first built; the message callback
     * and sendNotification start activities and send broadcasts through it rather than through the
     * caller's context.
     */
    private static Context appContext;
    /**
     * Used only when the home fragment is flagged as open; if it is null at that moment, the new
     * booking has already been stored in the session but no UI is told about it.
     */
    private HomeFragment.NewOrderNotifier newOrderNotifier;

    /**
     * Not synchronized, and only the first caller's context reaches SessionManager; contexts
     * passed in later calls are ignored.
     */
    public static MyPubnub getInstance(Context context) {
        if (myPubnub == null) {
            myPubnub = new MyPubnub(context);
            appContext = context.getApplicationContext();
        }
        return myPubnub;
    }

    private MyPubnub(final Context context) {
        sessionMgr = new SessionManager(context);
        initPubNub();
    }

    /**
     * Rebuilds the configuration each call, but getPubnubInstance keeps an existing client, so new
     * session keys only take effect after pubnub has been set to null.
     */
    public void initPubNub() {
        pnConfiguration = getPubnubConfiguration();
        pubnub = getPubnubInstance();
    }

    private PNConfiguration getPubnubConfiguration() {
        PNConfiguration pnConfig = new PNConfiguration();
        pnConfig.setPublishKey(sessionMgr.getPubnubPublishKey());
        pnConfig.setSubscribeKey(sessionMgr.getPubnubSubscribeKey());
        // The driver's email is the client UUID, which is the identity other clients see in
        // presence events and hereNow results.
        pnConfig.setUuid(sessionMgr.getDriverEmailId());
        // PubNub takes these in seconds: presence times out after 30 seconds without a heartbeat,
        // and a heartbeat is sent every 14 seconds.
        pnConfig.setPresenceTimeoutWithCustomInterval(30, 14);
        // The PubNub origin is a setting (system property driver.pubnub.origin), reached over plain HTTP.
        String origin = System.getProperty("driver.pubnub.origin");
        if (origin != null) {
            pnConfig.setOrigin(origin);
            pnConfig.setSecure(false);
        }
        return  pnConfig;
    }

    /**
     * Lazily creates the client and, if needed, its configuration; synchronized so two threads
     * cannot each build a client.
     */
    public synchronized PubNub getPubnubInstance() {
        if (pubnub == null) {
            if (pnConfiguration == null) {
                pnConfiguration = getPubnubConfiguration();
            }
            pubnub = new PubNub(pnConfiguration);
        }
        return pubnub;
    }


    public void setNewOrderNotifier(HomeFragment.NewOrderNotifier newOrderNotifier) {
        this.newOrderNotifier = newOrderNotifier;
    }

    public void subscribe() {
        // The subscribed flag lives in SessionManager, so it guards against a second subscribe and
        // a second addListener for as long as the session keeps it.
        if (!sessionMgr.getIsPubnubSubscribed()) {
            // The flag is set before the call, so if subscribing throws, the flag stays true and
            // later subscribe calls do nothing until unsubscribePubnub clears it.
            sessionMgr.setIsPubnubSubscribed(true);
            try {
                pubnub.subscribe()
                        .withPresence()
                        .channels(Arrays.asList(sessionMgr.getPresenceChannel(), sessionMgr.getDriverId()))
                        .execute();
                // This same listener instance is later passed to removeListener in
                // unsubscribePubnub.
                pubnub.addListener(subscribeCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds no listener, so messages on this channel reach the handler only if subscribe has
     * already attached subscribeCallback.
     */
    public void subcribeDriverChannel() {
        if (pubnub != null) {
            try {
                pubnub.subscribe()
                        .withPresence()
                        .channels(Arrays.asList(sessionMgr.getDriverId()))
                        .execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unsubcribeDriverChannel() {
        if (pubnub != null) {
            pubnub.unsubscribe().channels(Arrays.asList(sessionMgr.getDriverId())).execute();
        }
    }

    /**
     * Held in a single field so that the instance added in subscribe is the one removed in
     * unsubscribePubnub.
     */
    SubscribeCallback subscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus pnstatus) {
            // do nothing
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            Gson gson = new Gson();
            // Every payload is parsed as NewBookingData first, whatever its kind; getA() then
            // selects which of the branches below run, and a chat payload is parsed a second time
            // as Chat.
            NewBookingData newBookingData = gson.fromJson(String.valueOf(message.getMessage()), NewBookingData.class);
            Log.d("notificationValue", "Mypubnub  : "+message.getMessage());
            try {
                if (21 == newBookingData.getA()) {
                    Log.d(TAG, "message: 1");
                    // Goes ahead when the booking id differs from the last one stored, or when the
                    // stored id has been reset to empty. For example, with "B1" stored, a repeat
                    // of "B1" is ignored and "B2" goes ahead.
                    if (!newBookingData.getBid().equals(sessionMgr.getLastBookingId()) || "".equals(sessionMgr.getLastBookingId())) {
                        Log.d(TAG, "message: 2");
                        // The booking, its receipt time and its order channel are saved before any
                        // UI is chosen, so MainActivity or the notifier can read them from the
                        // session.
                        sessionMgr.setLastBookingId(newBookingData.getBid());
                        sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                        sessionMgr.setNewBookingsData(newBookingData);
                        sessionMgr.setOrderIdChannel(newBookingData.getOrderid());
                        // Picks one of three paths: app in background, then notify and relaunch;
                        // app in front but home screen not open, then the same; home screen open
                        // with a notifier set, then deliver directly.
                        if (Utility.isApplicationSentToBackground(appContext)) {
                            sessionMgr.setIsNewBooking(true);
                            sendNotification(1, "");
                            Intent i = new Intent(appContext, MainActivity.class);
                            // NEW_TASK is needed to start an activity from a non-activity context,
                            // and CLEAR_TASK makes MainActivity the only activity in the task.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            appContext.startActivity(i);
                        } else if (!sessionMgr.getIsHomeFragIsOpend()) {
                            sessionMgr.setIsNewBooking(true);
                            Intent i = new Intent(appContext, MainActivity.class);
                            sendNotification(1, "");
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            appContext.startActivity(i);
                        } else if ((sessionMgr.getIsHomeFragIsOpend() && newOrderNotifier != null)) {
                            newOrderNotifier.onNewOrderReceived(newBookingData);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("HomeFrag", "PubNub subscribe Exception " + e);
            }
            // Each of the next three branches runs only while the shared static flag is true, and
            // each clears it, so only the first such message acts until other code sets the flag
            // again.
            if (23 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH=false;
                // The action extra lets receivers of this one broadcast tell action values 23, 25
                // and 26 apart.
                Intent intent = new Intent("com.jaiecom.driver.customercancel");
                intent.putExtra("action", 23);
                appContext.sendBroadcast(intent);
                sendNotification(2, "");
            }
            if (25 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                Intent intent = new Intent("com.jaiecom.driver.customercancel");
                intent.putExtra("action", 25);
                appContext.sendBroadcast(intent);
                sendNotification(3, "");
            }
            if (26 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH=false;
                Intent intent = new Intent("com.jaiecom.driver.customercancel");
                intent.putExtra("action", 26);
                appContext.sendBroadcast(intent);
                // For action 26 the notification is posted only when the app is in the background;
                // the broadcast is always sent.
                if (Utility.isApplicationSentToBackground(appContext))
                    sendNotification(4, "");
            }
            // Skipped when the FCM path has already flagged the message; otherwise it records in a
            // shared static flag that PubNub delivered it, then forwards the parsed Chat in a
            // broadcast.
            if(27==newBookingData.getA()&&!VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM)
            {
                VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB=true;
                Chat chat = gson.fromJson(String.valueOf(message.getMessage()), Chat.class);
                Intent intent = new Intent();
                intent.setAction("com.jaiecom.driver.message");
                intent.putExtra("action", 27);
                intent.putExtra("chat",chat);
                appContext.sendBroadcast(intent);
                if (Utility.isApplicationSentToBackground(appContext))
                sendNotification(5, chat.getMsg());
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult pnpresencestatus) {
            Log.d("PUBNUBTIMEOUT","presence "+pnpresencestatus.getEvent());
            // A presence timeout event triggers a reconnect, but only when Utility reports that a
            // network is available.
            if(pnpresencestatus.getEvent().equals("timeout"))
            {
                if(Utility.isNetworkAvailable(appContext))
                {
                    pubnub.reconnect();
                    Log.d("PUBNUBTIMEOUT","Network Available: ");

                }
                Log.d("PUBNUBTIMEOUT","Network NotAvailable:");
            }
        }
    };

    /**
     * type 1 is a new booking, 2 a customer cancel, 3 an unassigned order, 4 an approval. Any
     * other value is chat, where tickerMsg is both ticker and text.
     */
    private void sendNotification(int type, String tickerMsg) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = appContext.getString(R.string.app_name);
        Intent notificationIntent;
        String ticker, msg;
        Uri uri;
        if (type == 1) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.newBookingCame);
            msg = appContext.getString(R.string.newBookingMsg);
            // Only type 1 plays the bundled raw sound, referenced through an android.resource URI
            // built from the package name; every other type uses the system default notification
            // sound.
            uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.notisound);

        } else if (type == 2) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.customerCancelMsg);
            msg = appContext.getString(R.string.customerCancelMsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        } else if(type == 3) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.orderunassign);
            msg = appContext.getString(R.string.orderunassignmsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        }
        else if(type == 4) {
            notificationIntent = new Intent(appContext, MainActivity.class);
            ticker = appContext.getString(R.string.orderApproved);
            msg = appContext.getString(R.string.approvedByCustomer);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            // Every type other than 1 to 4 opens ChatActivity, and that includes type 5 from the
            // chat branch.
            notificationIntent = new Intent(appContext, ChatActivity.class);
            ticker = tickerMsg;
            msg = tickerMsg;
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
        // front instead of stacking another one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is the same for every type, so each call replaces the earlier
        // PendingIntent's extras; FLAG_ONE_SHOT lets it be used only once.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=(new NotificationCompat.Builder(appContext)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000})
                .setSound(uri)
                .setContentTitle(title)
                .setContentText(msg).setPriority(Notification.PRIORITY_MAX)).build();
        // Fixed id 0, so each new notification replaces the one before it instead of adding
        // another.
        notificationManager.notify(0, notification);

        // Runs on the main looper, and the inner Handler is created there too. About 35 seconds
        // after any notification, chat included, it clears the new-booking flag and the last
        // booking id, after which the same booking id passes the repeat check again.
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sessionMgr.setIsNewBooking(false);
                        sessionMgr.setLastBookingId("");
                        Log.d(TAG, "run: ");

                    }
                }, 35000);
            }
        };
        Message msgss = mHandler.obtainMessage();
        mHandler.sendMessage(msgss);
    }

    /**
     * orderChannel is sent under the "orderid" key; the map goes to the server channel with flag
     * fixed at 0 and a datetime from Utility's GMT time.
     */
    public void publishOrderStatus(String orderChannel, String orderStatus, String signature) {
        HashMap message = new HashMap();
        message.put("status", orderStatus);
        message.put("driverid", sessionMgr.getDriverId());
        message.put("orderid", orderChannel);
        message.put("datetime", Utility.getCurrentGmtTime());
        message.put("flag", 0);
        message.put("customerSign", signature);
        publishOnPubnub(sessionMgr.getServerChannel(), message);
    }

    public void publishLocation(final double latitude, final double longitude) {
        // Sends only while the driver is both logged in and on a job; the coordinates sent are the
        // ones stored in the session.
        if ((sessionMgr.getIsDriverLoggedIn() && sessionMgr.getIsDriverOnJob())) {
            HashMap msg = new HashMap();
            msg.put("a", sessionMgr.getDriverStatusOnBooking());
            msg.put("bid", sessionMgr.getLastBookingIDChannel());
            msg.put("chn", sessionMgr.getDriverChannel());
            msg.put("driverid", sessionMgr.getDriverId());
            msg.put("e_id", sessionMgr.getDriverEmailId());
            msg.put("fname", sessionMgr.getDriverFirstName());
            msg.put("lg", sessionMgr.getDriverCurrentLng());
            msg.put("lt", sessionMgr.getDriverCurrentLat());
            msg.put("phone",sessionMgr.getDriverPhoneNo());
            msg.put("profilePic", sessionMgr.getDriverProfilePicUrl());
            publishOnPubnub(sessionMgr.getServerChannel(), msg);
            // Publish driver location on order channel.
            if (sessionMgr.getIsOrderStarted()) {
           // Asks PubNub how many clients are on the order channel and publishes there only when
           // the count is at least 1. For example, an occupancy of 0 skips the order-channel
           // publish, while the server-channel publish above has already gone out.
           pubnub.hereNow().channels(Arrays.asList((sessionMgr.getOrderIdChannel()))).includeState(false).includeUUIDs(false).async(new PNCallback<PNHereNowResult>() {
                @Override
                public void onResponse(PNHereNowResult result, PNStatus status) {
                    if (result != null && !"".equals(result)) {
                        Log.i("MyService", "pubnub publishLocation result:  " + result.getTotalOccupancy());
                        if (result.getTotalOccupancy() >= 1) {
                            publishOrderStatusOnOrderChannel();
                        }
                    }
                }
            });
        }
    }
}

    /**
     * Here "e_id" carries the driver id, not the email, and the bearing comes from a shared static
     * in VariableConstants.
     */
    public void publishOrderStatusOnOrderChannel() {
        HashMap orderStatusMap = new HashMap();
        orderStatusMap.put("a", sessionMgr.getDriverStatusOnBooking());
        orderStatusMap.put("e_id", sessionMgr.getDriverId());
        orderStatusMap.put("lg", sessionMgr.getDriverCurrentLng());
        orderStatusMap.put("lt", sessionMgr.getDriverCurrentLat());
        orderStatusMap.put("br", VariableConstants.driverCurrentBearing);
        publishOnPubnub(sessionMgr.getOrderIdChannel(), orderStatusMap);
    }


    /**
     * Every value is stringified, with the action fixed at "4", and the map is published on the
     * driver's own channel.
     */
    private void publishLocOnDriverChannel(final double latitude, final double longitude) {
        HashMap<String, String> message = new HashMap();
        message.put("a", "4");
        message.put("e_id", sessionMgr.getDriverId());
        message.put("tp", sessionMgr.getVehTypeId());
        message.put("lt", String.valueOf(latitude));
        message.put("lg", String.valueOf(longitude));
        message.put("n", sessionMgr.getDriverFirstName());
        message.put("bid", sessionMgr.getLastBookingIDChannel());
        message.put("chn", sessionMgr.getDriverChannel());
        publishOnPubnub(sessionMgr.getDriverChannel(), message);
    }


    /**
     * Publishing on pubnub.
     */
    public void publishOnPubnub(final String channelName, HashMap message) {
        // Silently does nothing when the client is null, for example after stopPubnub; the
        // callback only logs a timetoken when a result arrives.
        if (pubnub != null) {
            Log.d("MyPubnub", "publishOnPubnub: " + message);
            pubnub.publish().channel(channelName).message(message)
                    .async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result,
                                               PNStatus status) {
                            if (result != null)
                                Log.i("MyPubnub", "publishOnPubnub timeToken: " + result.getTimetoken());
                        }
                    });
        }
    }

    /**
     * Sends action "5" with the reason and the stored location, but only when a passenger channel
     * is stored in the session.
     */
    public void publishOnPubnubAptCanceled(final String reason) {
        HashMap<String, String> message = new HashMap();
        message.put("a", "5");
        message.put("e_id", sessionMgr.getDriverId());
        message.put("lt", String.valueOf(sessionMgr.getDriverCurrentLat()));
        message.put("lg", String.valueOf(sessionMgr.getDriverCurrentLng()));
        message.put("r", reason);
        message.put("bid", sessionMgr.getLastBookingIDChannel());
        message.put("chn", sessionMgr.getDriverChannel());
        if (sessionMgr.getPasChannel() != null) {
            publishOnPubnub(sessionMgr.getPasChannel(), message);
        }
    }

    public void unsubscribePubnub() {
        Log.i("MyPubnubTest MyPubnub", "unsubscribePubnub() " + sessionMgr.getIsPubnubSubscribed());
        // Acts only when the session flag says subscribe ran; it removes the listener, leaves both
        // channels and clears the flag, so a later subscribe can attach again.
        if (sessionMgr.getIsPubnubSubscribed()) {
            pubnub.removeListener(subscribeCallback);
            pubnub.unsubscribe().channels(Arrays.asList(sessionMgr.getPresenceChannel(), sessionMgr.getDriverId())).execute();
            sessionMgr.setIsPubnubSubscribed(false);
        }

    }

    /**
     * Unsubscribes first, while pubnub is still set, then nulls all three statics so the next
     * getInstance builds a new SessionManager, configuration and client.
     */
    public void stopPubnub() {
        unsubscribePubnub();
        pnConfiguration = null;
        pubnub = null;
        myPubnub = null;
    }

}
