/*
 * Shows the chat for the order channel stored in the session. onCreate builds a broadcast
 * receiver, sets up the views and then asks for the history, so the list fills from the server
 * reply, from broadcasts and from the driver's own messages; all three add to chatArrayList, which
 * ChatRVA displays, and each ends by scrolling to the last message. Sending adds the message to
 * the list at once and publishes it on the session's chat channel through MyPubnub. The receiver
 * listens only between onResume and onPause, so messages broadcast while the screen is paused
 * never reach the list.
 */
package com.torvitix.driver.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvitix.driver.R;
import com.torvitix.driver.adapters.ChatRVA;
import com.torvitix.driver.pojo.Chat;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with the customer of the current order (the session's order channel): the history from
 * the server, incoming messages by broadcast, and sent messages published on PubNub.
 */
public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";

    private SessionManager sessionMgr;
    private Typeface openSansRegular;
    /**
     * The same list is handed to ChatRVA and is changed in place, so every change must be followed
     * by notifyDataSetChanged.
     */
    private ArrayList<Chat> chatArrayList;
    private ChatRVA chatRVA;

    private RecyclerView rvChat;
    private EditText etMsgChat;
    private Button btnSendChat;
    private ImageView ivBackChat;
    private TextView tvTitleChat;

    private BroadcastReceiver receiver;
    /**
     * Built once in onCreate and reused for each register and unregister pair.
     */
    private IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        sessionMgr = new SessionManager(this);
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        chatArrayList = new ArrayList<>();

        filter = new IntentFilter();
        filter.addAction("com.jaiecom.driver.message");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The chat extra arrives as a Serializable Chat; a broadcast without it is
                // ignored.
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                if (chat != null) {
                    chatArrayList.add(chat);
                    chatRVA.notifyDataSetChanged();
                    scrollToLastMsg();
                }
            }
        };

        // initializeViews creates chatRVA and rvChat, which the history handler and the receiver
        // use, so it runs first.
        initializeViews();
        getChatHistory();
    }

    private void initializeViews() {
        ivBackChat = (ImageView) findViewById(R.id.ivBackChat);
        ivBackChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvTitleChat = (TextView) findViewById(R.id.tvTitleChat);
        tvTitleChat.setTypeface(openSansRegular);

        rvChat = (RecyclerView) findViewById(R.id.rvChat);
        rvChat.setLayoutManager(new LinearLayoutManager(this));
        chatRVA = new ChatRVA(chatArrayList);
        rvChat.setAdapter(chatRVA);

        etMsgChat = (EditText) findViewById(R.id.etMsgChat);
        etMsgChat.setTypeface(openSansRegular);

        btnSendChat = (Button) findViewById(R.id.btnSendChat);
        btnSendChat.setTypeface(openSansRegular);
        btnSendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    private void getChatHistory() {
        // Without a network only an alert shows, and the list holds just later broadcasts and sent
        // messages.
        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            try {
                // The history is keyed by the session token and the order channel, the same
                // orderid that sent messages carry.
                jsonObject.put("sessionToken", sessionMgr.getSessionToken());
                jsonObject.put("orderid", sessionMgr.getOrderIdChannel());
                Log.d(TAG, "getChatHistory: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.CHAT_HISTORY,
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "onSuccess: chat history " + result);
                            MyProgressDialog.dismissProgressDialog();
                            chatHistoryHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT).show();
                            Utility.printLog(TAG, "onError chat history " + error);
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(this, getString(R.string.oops), getString(R.string.noNetwork), false);
        }
    }

    private void chatHistoryHandler(String rcvdJsonResponse) {
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            Utility.printLog(TAG, "chatHistoryHandler rcvdJsonResponse == null or empty");
            return;
        }
        try {
            JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
            int errFlag = jsnResponse.getInt("errFlag");
            // optInt and optString give 0 and an empty string for missing keys, so only a missing
            // errFlag makes this block throw.
            int errNum = jsnResponse.optInt("errNum");
            String errMsg = jsnResponse.optString("errMsg");
            if (errFlag == 0) {
                // errFlag 0 without a data array leaves the list as it is.
                if (jsnResponse.has("data")) {
                    ArrayList<Chat> history = new Gson().fromJson(jsnResponse.getJSONArray("data").toString(),
                            new TypeToken<ArrayList<Chat>>() {
                            }.getType());
                    // Messages that came in by broadcast meanwhile stay after the history.
                    chatArrayList.addAll(0, history);
                    chatRVA.notifyDataSetChanged();
                    scrollToLastMsg();
                }
            } else if (errFlag == 1) {
                // errFlag 1 passes the server's number and message to
                // Utility.apiErrorResponseHandler; any other value gives a generic error toast.
                Utility.apiErrorResponseHandler(this, errNum, errMsg, true);
            } else {
                Utility.showToastForError(this);
            }
        } catch (Exception e) {
            Utility.printLog(TAG, "chatHistoryHandler exception : " + e);
            e.printStackTrace();
        }
    }

    private void sendMessage() {
        String msg = etMsgChat.getText().toString().trim();
        // Trimmed input of only spaces counts as empty and sends nothing.
        if (msg.length() > 0) {
            // The message is shown before publishing, with the same uType "2" that the published
            // payload carries.
            chatArrayList.add(new Chat(msg, "2"));
            chatRVA.notifyDataSetChanged();
            scrollToLastMsg();

            HashMap<String, Object> message = new HashMap<>();
            // Code 27 is the chat code MyFcmListenerService also handles, and datetime is the
            // current GMT time from Utility.
            message.put("a", 27);
            message.put("msg", msg);
            message.put("uType", "2");
            message.put("orderid", sessionMgr.getOrderIdChannel());
            message.put("driverid", sessionMgr.getDriverId());
            message.put("datetime", Utility.getCurrentGmtTime());
            // Published to the session's chat channel; the order channel travels inside the
            // message as orderid.
            MyPubnub.getInstance(this).publishOnPubnub(sessionMgr.getChatChannel(), message);

            etMsgChat.setText("");
        }
    }

    private void scrollToLastMsg() {
        // The size check avoids asking for position -1 on an empty list.
        if (chatArrayList.size() > 0) {
            rvChat.scrollToPosition(chatArrayList.size() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (receiver != null) {
            // Registering here and unregistering in onPause keeps the pair balanced across every
            // pause and resume.
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
