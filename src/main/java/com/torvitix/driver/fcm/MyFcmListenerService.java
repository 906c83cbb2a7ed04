/*
 * Receives Firebase data messages, maps each payload with Gson onto NewBookingData, and acts on
 * its "a" code. A new booking is stored in SessionManager and then either handed straight to the
 * home screen through the static notifier that setNewOrderNotifier fills, or announced with a
 * notification while MainActivity is brought to the front. A chat message is broadcast to
 * ChatActivity and shown as a notification unless the PubNub flag in VariableConstants says it
 * already arrived that way. Payloads with other codes are only logged.
 */
package com.torvitix.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.home.ChatActivity;
import com.torvitix.driver.home.HomeFragment;
import com.torvitix.driver.home.MainActivity;
import com.torvitix.driver.pojo.Chat;
import com.torvitix.driver.pojo.NewBookingData;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.VariableConstants;

import java.util.Map;

import org.json.JSONObject;

/**
 * Push messages. The data payload carries the same keys as the PubNub messages: "a" 21 is a new
 * booking, 27 a chat message from the customer.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";
    /**
     * Static, so it outlives each service instance and holds whatever was set last; null means no
     * listener is registered.
     */
    private static HomeFragment.NewOrderNotifier newOrderNotifier;
    private SessionManager sessionMgr;

    public static void setNewOrderNotifier(HomeFragment.NewOrderNotifier notifier) {
        newOrderNotifier = notifier;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Created for each message; the booking branch reads and writes the stored booking state
        // through it.
        sessionMgr = new SessionManager(this);
        Map<String, String> data = remoteMessage.getData();
        JSONObject jsonObject = new JSONObject(data);
        Log.d(TAG, "onMessageReceived: " + jsonObject);

        Gson gson = new Gson();
        NewBookingData newBookingData;
        try {
            // A payload Gson cannot map onto NewBookingData ends handling here, whatever its "a"
            // code.
            newBookingData = gson.fromJson(jsonObject.toString(), NewBookingData.class);
        } catch (Exception e) {
            Log.i(TAG, "onMessageReceived not a known message " + e);
            return;
        }

        if (21 == newBookingData.getA()) {
            // Duplicate deliveries of the same booking id are dropped.
            if (!newBookingData.getBid().equals(sessionMgr.getLastBookingId()) || "".equals(sessionMgr.getLastBookingId())) {
                // The id is stored first, so a second delivery of the same bid fails the check
                // above; when the stored id is empty, the booking is always handled.
                sessionMgr.setLastBookingId(newBookingData.getBid());
                // The receive time in wall-clock milliseconds is what the booking's age is later
                // measured from.
                sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                sessionMgr.setNewBookingsData(newBookingData);
                sessionMgr.setOrderIdChannel(newBookingData.getOrderid());
                // The listener path is used only while the session records the home screen as open
                // and a notifier is registered; otherwise the booking waits in the session with
                // the new-booking flag set.
                if (sessionMgr.getIsHomeFragIsOpend() && newOrderNotifier != null) {
                    newOrderNotifier.onNewOrderReceived(newBookingData);
                } else {
                    // MainActivity's home screen picks the booking up while it is under 30 s old.
                    sessionMgr.setIsNewBooking(true);
                    sendNotification(1, "");
                    Intent i = new Intent(this, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                    // reuses an existing MainActivity and drops any activities above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        } else if (27 == newBookingData.getA()) {
            // Shown once: whichever of PubNub and FCM delivers the message first.
            if (!VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB) {
                // Setting this flag records that FCM got there first; when the PubNub flag is
                // already set, this copy is skipped and that flag is cleared so the next message
                // is judged afresh.
                VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = true;
                Chat chat = gson.fromJson(jsonObject.toString(), Chat.class);
                Intent intent = new Intent();
                // The action must match the filter ChatActivity registers while resumed; if that
                // screen is not resumed, the broadcast adds nothing to its list.
                intent.setAction("com.jaiecom.driver.message");
                intent.putExtra("action", 27);
                intent.putExtra("chat", chat);
                sendBroadcast(intent);
                sendNotification(5, chat.getMsg());
            } else {
                VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
            }
        }
    }

    /**
     * Type 1 is a new booking; any other value is chat, where tickerMsg is both ticker and text.
     */
    private void sendNotification(int type, String tickerMsg) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        Intent notificationIntent;
        String ticker, msg;
        Uri uri;
        if (type == 1) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.newBookingCame);
            msg = getString(R.string.newBookingMsg);
            // New bookings play the app's own raw sound; chat uses the device's default
            // notification sound.
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notisound);
        } else {
            notificationIntent = new Intent(this, ChatActivity.class);
            ticker = tickerMsg;
            msg = tickerMsg;
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // each time; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // The vibrate pattern {1000, 1000} waits one second, then vibrates for one second.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000})
                .setSound(uri)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // Both kinds use id 0, so each notification replaces the one before; a chat message hides
        // a pending booking alert and the reverse.
        notificationManager.notify(0, notification);
    }
}
