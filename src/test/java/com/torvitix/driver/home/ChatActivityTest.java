/*
 * Tests chat on order O5002 through both delivery paths. setUp restarts StubServer from its seed
 * data and stops any PubNub client left running. It then logs in, sets the order channel, resets
 * the static delivery flags and subscribes, and waits until the server counts one subscriber on
 * D1001. Messages reach the app either by server.publish on D1001 or through push, which hands a
 * RemoteMessage straight to the FCM listener service. rows renders the chat list and reads each
 * row, and sent counts the app's broadcasts by action.
 */
package com.torvitix.driver.home;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.fcm.MyFcmListenerService;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.VariableConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Chat with the customer of the order the driver has open (O5002). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Written in relaxed JSON with unquoted keys and single quotes, which Gson accepts when push
     * parses it. The same text is sent through both paths.
     */
    private static final String RING = "{a:27,msg:'Ring twice',uType:'1',orderid:'O5002'}";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        MyPubnub.getInstance(app).stopPubnub();
        TestSupport.loginAsSeedDriver();
        new SessionManager(app).setOrderIdChannel("O5002");
        // These flags are static and outlive a single test in the same process, so each test
        // resets them.
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = false;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        MyPubnub.getInstance(app).subscribe();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A subscriber count of one shows the subscription is live. A message published
                // before this point might never reach the app.
                return server.occupancy("D1001") == 1;
            }
        });
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(app).stopPubnub();
    }

    /** The chat's rows as "sent:" or "received:" and the text shown. */
    private static List<String> rows(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rvChat);
        // RecyclerView creates its row views only during layout. Measuring to a tall 4000 pixels
        // lays out every row at once, so getChildCount counts them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView sent = list.getChildAt(i).findViewById(R.id.tvSentMsg);
            TextView received = list.getChildAt(i).findViewById(R.id.tvReceivedMsg);
            // Each row holds both text views, and the visible one decides whether the row is sent
            // or received.
            rows.add(sent.getVisibility() == View.VISIBLE ? "sent:" + sent.getText() : "received:" + received.getText());
        }
        return rows;
    }

    private static void waitForRows(final ChatActivity chat, final int count) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(chat).size() == count;
            }
        });
    }

    /** How many broadcasts of the action have been sent. */
    private int sent(String action) {
        int sent = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast of the action recorded since the application started in this
            // test.
            sent += action.equals(i.getAction()) ? 1 : 0;
        }
        return sent;
    }

    /** Waits until the action has been broadcast count times. */
    private void awaitBroadcasts(final String action, final int count) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent(action) >= count;
            }
        });
    }

    private void push(String json) {
        Map<String, String> data = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
        // onMessageReceived is called directly on the test thread, so its broadcasts are already
        // recorded when push returns.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void historyIncomingAndSentMessagesShowAndCrossTheServer() throws Exception {
        // A message published on order_chat before the chat opens appears in the chat as history.
        server.publish("order_chat", "{msg:'I am at the door',uType:'1',orderid:'O5002'}");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        waitForRows(chat, 1);

        server.publish("D1001", RING);
        waitForRows(chat, 2);
        // The incoming chat raises notification 0, whose tap opens ChatActivity.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Ring twice", n.extras.getCharSequence("android.text").toString());
        assertEquals(ChatActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        ((EditText) chat.findViewById(R.id.etMsgChat)).setText("On my way");
        chat.findViewById(R.id.btnSendChat).performClick();
        // The sent row appears as soon as the button is clicked, before the server has the
        // message.
        assertEquals("[received:I am at the door, received:Ring twice, sent:On my way]", rows(chat).toString());
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // order_chat already holds the history message, so a size of 2 means the sent one
                // has arrived.
                return server.published("order_chat").size() == 2;
            }
        });
        JsonObject sent = new Gson().fromJson(server.published("order_chat").get(1), JsonObject.class);
        assertEquals("On my way", sent.get("msg").getAsString());
        // The outgoing message carries uType "2", while the customer's messages here carry "1".
        assertEquals("2", sent.get("uType").getAsString());
        // The order's stored chat holds three entries: the history message, the incoming one and
        // the sent one.
        assertEquals(3, server.order("O5002").getAsJsonArray("chat").size());
    }

    @Test
    public void aChatIsShownOnceWhetherPubnubOrFcmBringsItFirst() throws Exception {
        String message = "com.jaiecom.driver.message";
        server.publish("D1001", RING);
        awaitBroadcasts(message, 1);
        // The FCM copy of a message PubNub already delivered must add no broadcast.
        push(RING);
        assertEquals(1, sent(message));

        String late = "{a:27,msg:'Gate code 42',uType:'1',orderid:'O5002'}";
        // This time the FCM copy comes first and is broadcast at once.
        push(late);
        assertEquals(2, sent(message));
        server.publish("D1001", late);
        server.publish("D1001", "{a:23,orderid:'O5002'}");
        // PubNub delivers in order, so its copy of the late message came before this cancel.
        awaitBroadcasts("com.jaiecom.driver.customercancel", 1);
        // The count is checked only after the cancel broadcast, so the PubNub copy of the late
        // message has been handled by then and must have added nothing.
        assertEquals(2, sent(message));
    }
}
