/*
 * Runs the chat client as the application object. start() finds the saved account and fetches an
 * auth token (SID) in an AsyncTask; once the token arrives, startChat() loads recent messages over
 * HTTP. It then polls on a Timer and, where enabled, keeps a WebSocket open. Polled XML and socket
 * JSON both become ListItemObjects in messagesQueue, which the UI drains through
 * getMessagesQueue(). Every HTTP call goes through request(), which checks the auth code in the
 * answer and refetches the token once before calling stop(). Crash reports leave through
 * MyReportSender as a form post.
 */
package ru.pelberia.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import ru.pelberia.didrov.authenticator.AccountGeneral;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ACRA shows a dialog on a crash and leaves the "Password" preference out of reports. The logcat
 * arguments take the last 1000 lines with timestamps, keep the listed tags verbose and silence
 * every other tag.
 */
@ReportsCrashes(formKey = "",
formUri = "http://wap.mafia-chat.example/utils/app-email-report.php",
mode = ReportingInteractionMode.DIALOG,
resToastText = R.string.acra_crash_toast_text,
resDialogText = R.string.acra_crash_dialog_text,
resDialogCommentPrompt = R.string.acra_crash_dialog_comment_prompt,
resDialogOkToast = R.string.acra_crash_dialog_ok_toast,
excludeMatchingSharedPreferencesKeys = {"Password"},
logcatArguments = {"-t", "1000", "-v", "time", "Mafia:V", "System.err:V", "AndroidRuntime:V", "*:S"}
)


public class MyApplication extends Application {
    // Static so getContext() works without an instance; it is set in onCreate and stays null
    // before that.
    private static Context mContext;
    // Passed to the DataLoader by refreshChat and sendGcmRegId; it stays null until
    // setActivityContext is called.
    private Context mActivityContext;
    // Each listener gets onStart at the end of startChat and onStop in stop.
    private ArrayList<StateListener> mStateListeners;
    // requestGet and requestPost do nothing while this is false; it becomes true only when a
    // non-empty token has arrived.
    private boolean authenticated = false;
    private AccountManager mAccountManager;
    private String mGcmRegId;
    // Picked in start from the saved account name or handed in by setAuthenticated;
    // setNotAuthenticated clears it.
    private Account account;
    private OnKernelEventListener mOnChatCleanedListener;
    private OnKernelEventListener mOnAuthenticationNeededListener;
    private SharedPreferences prefs;
    // Only getPrefsInt uses this; a cached value hides later preference changes until
    // clearPrefsCache.
    private HashMap<String, Object> prefsCache;
    private boolean useWebSockets;
    // Token from the last getToken run; each run sets it to "" first, so it is empty after a
    // failed fetch.
    private String SID;
    // Lets the first setNotAuthenticated call fire the authentication-needed listener even though
    // nothing was ever authenticated.
    private boolean firstRun = false;
    // When true, start throws away the cached token and fetches a fresh one; doNotRevalidateToken
    // turns this off for the next start only.
    private boolean revalidateToken = true;
    // Stops two token refetches from overlapping; while it is true, another request that fails the
    // auth check neither retries nor calls its listener.
    private boolean isNowRevalidating = false;
    private String uId = "";
    // Filled by parseMessages and the socket handler and emptied by getMessagesQueue; startChat
    // creates it, so it is null before the first start.
    private ArrayList<ListItemObject> messagesQueue;
    private String roomId = "2";
    // Lowest message id seen in the current room, or Long.MAX_VALUE when there is none;
    // loadHistory uses it as endId.
    private long firstMessageId;
    // Highest message id seen in the current room; polling and sendMessage send it as startId so
    // only newer messages come back.
    private long lastMessageId;
    private Timer chatTimer;
    private Timer webSocketTimer;
    private OnChatRefreshListener mOnChatRefreshListener;
    // Ensures the push id is registered once per session; setNotAuthenticated resets it.
    private boolean isGcmSent = false;
    private boolean isRoleBad;
    // Created only when web sockets are enabled, so it stays null otherwise.
    private WebSocketConnection mConnection;


    @Override
    public void onCreate() {
        // ACRA is initialised first, and MyReportSender is installed as the sender for its
        // reports.
        ACRA.init(this);
        MyReportSender myReportSender = new MyReportSender();
        ACRA.getErrorReporter().setReportSender(myReportSender);

        super.onCreate();
        mContext = getApplicationContext();
        prefsCache = new HashMap<String, Object>();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mAccountManager = AccountManager.get(getContext());
        mStateListeners = new ArrayList<StateListener>();
        // Marks the first start so a failure on it still asks for authentication.
        this.firstRun = true;
    }

    public static Context getContext() {
        return mContext;
    }

    public void setActivityContext(Context context) {
        this.mActivityContext = context;
    }

    // Needs an account and a token before anything else runs. Without a matching saved account it
    // stops at setNotAuthenticated; otherwise it fetches the token and continues in startChat.
    public void start() {
        Log.d("Chat", "Kernel start");

        if (account == null) {
            // Matches the stored name against accounts of the given type; if no name matches,
            // account stays null and the next branch ends the start.
            String savedAccount = prefs.getString("Account", "");
            Account[] availableAccounts = mAccountManager.getAccountsByType("ru.didrov");

            for (int i = 0; i < availableAccounts.length; i++) {
                if (availableAccounts[i].name.equals(savedAccount)) {
                    account = availableAccounts[i];
                    break;
                }
            }

            if (account == null) {
                Log.d("Chat", "setNotAuthenticated1");
                setNotAuthenticated();
                return;
            }
        }

        // Callback for token retrieval
        OnKernelEventListener onGetTokenListener = new OnKernelEventListener() {
            @Override
            public void onKernelEvent() {
                // getToken leaves SID empty on any failure, so an empty value means no usable
                // token.
                if (TextUtils.isEmpty(SID)) {
                    Log.d("Chat", "setNotAuthenticated2");
                    setNotAuthenticated();
                } else {
                    authenticated = true;
                    startChat();
                }
            }
        };

        // Revalidation fetches a token, invalidates it and fetches again, so the authenticator is
        // asked instead of the cache; the other branch fetches once and turns revalidation back on
        // for later starts.
        if (revalidateToken) {
            Log.d("Chat", "Revalidate token");
            revalidateToken(onGetTokenListener);
        } else {
            Log.d("Chat", "Retrieve token");
            getToken(onGetTokenListener);
            revalidateToken = true;
        }
    }

    // Resets the id range and creates a new queue, tags crash reports with the user id and login,
    // loads the first page, then sets up polling, the socket, the listeners and push registration
    // in that order.
    private void startChat() {
        Log.d("Chat", "Token received");
        authenticated = true;
        uId = account.name;
        lastMessageId = 0;
        firstMessageId = Long.MAX_VALUE;
        messagesQueue = new ArrayList<ListItemObject>();
        ACRA.getErrorReporter().putCustomData("UID", uId);
        ACRA.getErrorReporter().putCustomData("Login", getUserNick());

        reloadChat();

        // The period is stored as a string of seconds: "60" becomes 60000 ms, and the first poll
        // runs one period after start. Zero or a negative value turns polling off.
        long refreshPeriod = Long.valueOf(prefs.getString("RefreshPeriod2", "60"));
        if (refreshPeriod > 0) {
            refreshPeriod *= 1000;
            chatTimer = new Timer();
            chatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isAuthenticated()) {
                        refreshChat(false, null);
                    }
                }
            }, refreshPeriod, refreshPeriod);
        }

        useWebSockets = prefs.getBoolean("UseWebSockets", true);
        // Web sockets are turned off below API level 8 whatever the preference says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            useWebSockets = false;
        }
        if (useWebSockets) {
            mConnection = new WebSocketConnection();
        }

        // Create socket connection
        if (useWebSockets) {
            // Runs 100 ms after start and then every 55 s: it connects while disconnected and
            // otherwise sends a ping. A dropped connection is therefore retried within about 55 s.
            webSocketTimer = new Timer();
            webSocketTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Chat", "WS Timer");
                    if (!mConnection.isConnected()) {
                        try {
                            mConnection.connect("wss://mafia-chat.example:8047/mafia", new WebSocketHandler() {

                                @Override
                                public void onOpen() {
                                    // Authenticates the socket with the user id, the account
                                    // password, the current room, the user agent and the SID; if
                                    // the session has ended since, it sends nothing.
                                    if (authenticated) {
                                        Log.d("Chat", "Socket connected.");
                                        Log.d("Chat", "Socket room: " + roomId);

                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("type", "auth");
                                            json.put("uid", uId);
                                            json.put("password", mAccountManager.getPassword(account));
                                            json.put("room", roomId);
                                            json.put("user-agent", DataLoader.getUserAgent());
                                            json.put("sid", SID);
                                            mConnection.sendTextMessage(json.toString());
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onTextMessage(String payload) {
                                    // Handles three message types: "message" is queued, "reload"
                                    // triggers a poll, and "system" is only logged; a malformed
                                    // payload is logged and dropped.
                                    try {
                                        JSONObject json = new JSONObject(payload);
                                        if (json.getString("type").equals("message")) {
                                            // Messages for any other room are dropped, so a change
                                            // of room never mixes in old-room messages.
                                            if (json.getString("room").equals(roomId)) {
                                                ListItemObject messageObject = new ListItemObject();
                                                messageObject.fromId = json.getString("from");
                                                // A positive recipient id marks the message private;
                                                // the time arrives in seconds and is stored in
                                                // milliseconds.
                                                messageObject.isPrivate = json.getLong("to") > 0;
                                                messageObject.messageId = json.getLong("id");
                                                messageObject.messageTime = json.getLong("time") * 1000;
                                                messageObject.senderName = json.has("fromnick") ? json.getString("fromnick") : "undefined";
                                                messageObject.senderPhoto = null;
                                                if (json.has("fromavtr")) {
                                                    String tmp = json.getString("fromavtr");
                                                    if (tmp != null && tmp.length() > 0) {
                                                        messageObject.senderPhoto = tmp;
                                                    }
                                                }
                                                messageObject.toId = json.getString("to");
                                                String messagePrefix = "";
                                                // A message with a recipient gets the recipient's
                                                // nick in bold BB code ahead of the text, before
                                                // Utils.bbcode converts the whole string.
                                                if (json.getLong("to") != 0 && json.has("tonick")) {
                                                    String tmp = json.getString("tonick");
                                                    if (tmp != null && tmp.length() > 0) {
                                                        messagePrefix = "[B]" + tmp + "[/B], ";
                                                    }
                                                }
                                                // The "data" field holds a nested JSON string, and
                                                // only its "event" value is kept; unparseable data
                                                // is logged and the message is still queued.
                                                if (json.has("data")) {
                                                    String addtnlData = json.getString("data");
                                                    if (addtnlData != null && addtnlData.length() > 0) {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(addtnlData);
                                                            if (jsonObject != null && jsonObject.has("event")) {
                                                                messageObject.event = jsonObject.getString("event");
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                messageObject.messageText = Utils.bbcode(messagePrefix + json.getString("text"));
                                                Log.d("Chat", "Socket message: [" + messageObject.messageId + "] " + messageObject.messageText);
                                                // lastMessageId is not advanced here, so the next
                                                // poll, which starts from that id, can return this
                                                // message again.
                                                messagesQueue.add(messageObject);
                                            }
                                        } else if (json.getString("type").equals("reload")) {
                                            refreshChat(false, null);
                                            Log.d("Chat", "Reload command received");
                                        } else if (json.getString("type").equals("system")) {
                                            Log.d("Chat", "System message: " + json.getString("text"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onClose(int code, String reason) {
                                    Log.d("Chat", "Socket connection lost.");
                                }
                            });
                        } catch (WebSocketException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Keeps an open connection busy between timer runs.
                            mConnection.sendTextMessage("{\"type\":\"ping\"}");
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100, 55000);
        }



        // Run listeners
        Log.d("Chat", "Start listeners (" + mStateListeners.size() + ")");
        // Listeners run only after the timers and socket exist, so they can rely on the session
        // being live.
        for (int i = 0; i < mStateListeners.size(); i++) {
            mStateListeners.get(i).onStart();
        }

        // Sent here because requestGet needs authenticated to be true, and an id that arrived
        // earlier was only stored.
        sendGcmRegId();
    }

    // Cancelled Timers cannot be reused, so a later start builds new ones in startChat.
    // setNotAuthenticated runs last and fires the authentication-needed listener only if the
    // session was authenticated.
    public void stop() {
        Log.d("Chat", "Kernel stop");
        if (chatTimer != null) {
            chatTimer.cancel();
        }
        if (webSocketTimer != null) {
            webSocketTimer.cancel();
        }
        if (mConnection != null) {
            mConnection.disconnect();
        }

        for (int i = 0; i < mStateListeners.size(); i++) {
            mStateListeners.get(i).onStop();
        }

        Log.d("Chat", "setNotAuthenticated3");
        setNotAuthenticated();
    }

    public void addOnReadyListener(StateListener stateListener) {
        mStateListeners.add(stateListener);
    }

    public void removeOnReadyListener(StateListener stateListener) {
        mStateListeners.remove(stateListener);
    }

    public void setOnChatRefreshListener(OnChatRefreshListener onChatRefreshListener) {
        this.mOnChatRefreshListener = onChatRefreshListener;
    }

    public void refreshChat(boolean progress, String url) {
        // The room is captured now so that an answer arriving after changeRoom does not touch the
        // new room's ids or queue.
        final String room = roomId;
        final long queryStartTime = System.currentTimeMillis();
        // With no URL it polls from lastMessageId for up to 300 messages; history and reload pass
        // their own URL. Only successful answers are parsed; errors are dropped here.
        String s = TextUtils.isEmpty(url) ? "http://wap.chat.mafia-chat.example/chat.php?rm=" + roomId + "&startId=" + lastMessageId + "&mLimit=300&" : url;
        requestGet(mActivityContext, progress, s, new DataLoader.OnFinishListener() {
            @Override
            public void onFinish(int result, Document document) {
                if (result == DataLoader.RESULT_OK) {
                    parseMessages(document, room, queryStartTime);
                }
            }
        }
        );
    }

    // Builds uid-to-nick and uid-to-avatar maps from the users element, then turns each message
    // element that is not deleted into a queued ListItemObject and hands everything to the refresh
    // listener.
    private void parseMessages(Document document, String room, long queryStartTime) {
        HashMap<String, String> users = new HashMap<String, String>();
        HashMap<String, String> avatars = new HashMap<String, String>();
        String uid;
        ListItemObject messageObject;
        String messagePrefix;

        // Read users
        try {
            // A missing element or attribute throws a NullPointerException that ends this loop;
            // users read before it stay in the maps.
            NodeList nodeList = document.getElementsByTagName("users").item(0).getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                uid = node.getAttributes().getNamedItem("id").getNodeValue();
                users.put(uid, node.getFirstChild().getNodeValue());
                avatars.put(uid, node.getAttributes().getNamedItem("avatar").getNodeValue());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Read messages
        try {
            NodeList nodeList = document.getElementsByTagName("messages").item(0).getChildNodes();
            // Walks the children from last to first, so messages enter the queue in reverse
            // document order. A missing attribute ends the loop, and messages already queued stay.
            for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                Node node = nodeList.item(i);
                if (!node.getAttributes().getNamedItem("deleted").getNodeValue().equals("true")) {
                    messageObject = new ListItemObject();
                    try {
                        // A non-numeric id leaves messageId at 0.
                        messageObject.messageId = Long.valueOf(node.getAttributes().getNamedItem("id").getNodeValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    uid = node.getAttributes().getNamedItem("from").getNodeValue();
                    messageObject.fromId = uid;
                    messageObject.senderName = users.containsKey(uid) ? users.get(uid) : "undefined";
                    messageObject.messageTime = Long.valueOf(node.getAttributes().getNamedItem("time").getNodeValue()) * 1000;
                    messageObject.senderPhoto = avatars.containsKey(uid) ? avatars.get(uid) : null;
                    uid = node.getAttributes().getNamedItem("to").getNodeValue();
                    messageObject.toId = uid;
                    // Only a positive recipient makes the message private; a negative one such as
                    // "-15" is public but still gets a prefix with the nick of user "15".
                    if (uid != null && uid.length() > 0 && Integer.valueOf(uid) > 0) {
                        messageObject.isPrivate = true;
                    } else {
                        messageObject.isPrivate = false;
                    }
                    messagePrefix = "";
                    if (uid != null && uid.length() > 0) {
                        int to = Integer.valueOf(uid);
                        if (to != 0) {
                            to = Math.abs(to);
                            messagePrefix = "[B]" + users.get(String.valueOf(to)) + "[/B], ";
                        }
                    }

                    String addtnlData = node.getAttributes().getNamedItem("data").getNodeValue();
                    if (addtnlData.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(addtnlData);
                            if (jsonObject != null && jsonObject.has("event")) {
                                messageObject.event = jsonObject.getString("event");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    messageObject.messageText = Utils.bbcode(messagePrefix + node.getFirstChild().getNodeValue());

                    // Example: with lastMessageId 100, message 105 raises it to 105. Because
                    // firstMessageId starts at Long.MAX_VALUE, the first id parsed always lowers
                    // it. Both updates happen only while the request's room is still the current
                    // one.
                    if (lastMessageId < messageObject.messageId) {
                        if (room.equals(roomId)) {
                            lastMessageId = messageObject.messageId;
                        }
                    }

                    if (firstMessageId > messageObject.messageId) {
                        if (room.equals(roomId)) {
                            firstMessageId = messageObject.messageId;
                        }
                    }

                    Log.d("Chat", "XML message: [" + messageObject.messageId + "] " + messageObject.messageText);
                    if (room.equals(roomId)) {
                        messagesQueue.add(messageObject);
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Called even if parsing stopped early. There is no null check, so
        // setOnChatRefreshListener must be called before the first answer is parsed.
        mOnChatRefreshListener.onChatRefresh(document, users, avatars, queryStartTime);
    }

    public void loadHistory() {
        // Asks for up to 30 messages older than the oldest one seen; before any message has
        // arrived, endId is Long.MAX_VALUE.
        refreshChat(false, "http://wap.chat.mafia-chat.example/chat.php?rm=" + roomId + "&endId=" + firstMessageId + "&mLimit=30&");
    }

    // Tells the UI to clear, resets the id range and the queue, then loads the latest 30 messages
    // from startId 0.
    private void reloadChat() {
        if (mOnChatCleanedListener != null) {
            mOnChatCleanedListener.onKernelEvent();
        }
        lastMessageId = 0;
        firstMessageId = Long.MAX_VALUE;
        if (messagesQueue != null) {
            messagesQueue.clear();
        }
        refreshChat(false, "http://wap.chat.mafia-chat.example/chat.php?rm=" + roomId + "&startId=" + lastMessageId + "&mLimit=30&");
    }

    // Posts the message with the room and optional recipient and private fields; "badonly" is
    // added when sending to companions. startId lets the answer carry new messages too, and they
    // are parsed under the room the message was sent to.
    public void sendMessage(Context context, String message, String to, String privt, boolean sendToCompanions, final DataLoader.OnFinishListener listener) {
        final HashMap<String, String> post = new HashMap<String, String>();
        post.put("msg", message);
        post.put("rm", roomId);
        if (sendToCompanions) {
            post.put("badonly", "1");
        }
        if (privt != null) {
            post.put("prvt", privt);
        }
        if (to != null) {
            post.put("towho", to);
        }
        post.put("startId", String.valueOf(lastMessageId));
        final long queryStartTime = System.currentTimeMillis();

        requestPost(context, true, "http://wap.chat.mafia-chat.example/chat.php", post, new DataLoader.OnFinishListener() {
            @Override
            public void onFinish(int result, Document document) {
                if (result == DataLoader.RESULT_OK) {
                    parseMessages(document, post.get("rm"), queryStartTime);
                }
                // The caller's listener runs for every result, after any parsing.
                listener.onFinish(result, document);
            }
        });
    }

    private void sendGcmRegId() {
        // Nothing is sent until an id exists, and nothing is sent again once the server has
        // confirmed it; setGcmRegId retries after a later authentication.
        if (!isGcmSent && !TextUtils.isEmpty(mGcmRegId)) {
            try {
                requestGet(mActivityContext, false, "http://wap.mafia-chat.example/utils/app-push-registration.php?os=android&app=mafia&id=" + URLEncoder.encode(mGcmRegId, "utf-8"), new DataLoader.OnFinishListener() {
                    @Override
                    public void onFinish(int result, Document document) {
                        if (result == DataLoader.RESULT_OK) {
                            try {
                                Node node = document.getElementsByTagName("error").item(0);
                                // Only an error code of "0" counts as registered; any other answer
                                // leaves isGcmSent false so the next start tries again.
                                if (node.getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
                                    isGcmSent = true;
                                    Log.d("Chat", "GCM sent successfully");
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setBad(boolean bad) {
        isRoleBad = bad;
    }

    public boolean getBad() {
        return isRoleBad;
    }

    // If the session is not authenticated yet, the id is only stored, and startChat sends it.
    public void setGcmRegId(String gcmRegId) {
        mGcmRegId = gcmRegId;
        if (authenticated) {
            sendGcmRegId();
        }
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public String getUid() {
        return uId;
    }

    // Returns "" when there is no account or the lookup throws; the account manager may still
    // return null.
    public String getUserNick() {
        if (account != null) {
            try {
                return mAccountManager.getUserData(account, "login");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getUserAvatar() {
        if (account != null) {
            try {
                return mAccountManager.getUserData(account, "avatar");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSID() {
        return SID;
    }

    // Hands back a copy and empties the queue, so each message is returned by exactly one call.
    public ArrayList<ListItemObject> getMessagesQueue() {
        ArrayList<ListItemObject> tmp = new ArrayList<ListItemObject>();
        if (messagesQueue != null) {
            tmp.addAll(messagesQueue);
            messagesQueue.clear();
        }
        return tmp;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    // Reloads the chat over HTTP for the new room. A connected socket is told about the change;
    // otherwise the next socket auth sends the current roomId.
    void changeRoom(String room) {
        Log.d("Chat", "Old room: " + roomId + ", new room: " + room);
        roomId = room;
        reloadChat();

        if (useWebSockets && mConnection != null && mConnection.isConnected()) {
            try {
                Log.d("Chat", "Socket, try to change room");
                JSONObject json = new JSONObject();
                json.put("type", "change-room");
                json.put("room", roomId);
                mConnection.sendTextMessage(json.toString());
                Log.d("Chat", "Socket, room changed");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // While the session is not authenticated, no request is made and the listener is never called.
    public void requestGet(Context context, boolean showProgress, String url, final DataLoader.OnFinishListener requestListener) {
        if (authenticated) {
            DataLoader loader = new DataLoader(context, url);
            if (showProgress) {
                loader.showProgress();
            }
            request(loader, requestListener, 0);
        }
    }

    public void requestPost(Context context, boolean showProgress, String url, HashMap<String, String> post, final DataLoader.OnFinishListener requestListener) {
        if (authenticated) {
            DataLoader loader = new DataLoader(context, url, post);
            if (showProgress) {
                loader.showProgress();
            }
            request(loader, requestListener, 0);
        }
    }

    // Passes an answer on only if its auth element has code "0". On the first failure (attempt 0)
    // it invalidates the token, gets a new one and reruns the same loader after a 1500 ms delay
    // with attempt 1. A second failure calls stop(). Network errors go straight to the caller.
    private void request(final DataLoader loader, final DataLoader.OnFinishListener requestListener, final int attempt) {
        loader.setOnFinishListener(new DataLoader.OnFinishListener() {
            public void onFinish(int result, Document document) {
                if (result == DataLoader.RESULT_OK) {
                    boolean auth = false;
                    try {
                        // A missing auth element or attribute counts as a failed check.
                        auth = document.getElementsByTagName("auth").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (auth) {
                        requestListener.onFinish(result, document);
                    } else {
                        Log.d("Chat", "auth!=0");
                        if (attempt > 0) {
                            Log.d("Chat", "setNotAuthenticated4");
                            stop();
                        } else {
                            if (!isNowRevalidating) {
                                isNowRevalidating = true;
                                loader.setDelay(1500);
                                invalidateToken();
                                Log.d("Chat", "getToken reconnect");
                                getToken(new OnKernelEventListener() {
                                    @Override
                                    public void onKernelEvent() {
                                        isNowRevalidating = false;
                                        request(loader, requestListener, attempt + 1);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // A failed request (no network, a bad answer) is the caller's to report.
                    requestListener.onFinish(result, document);
                }
            }
        }
        );
        loader.start();
    }

    public void setOnAuthenticationNeededListener(OnKernelEventListener mOnAuthenticationNeededListener) {
        this.mOnAuthenticationNeededListener = mOnAuthenticationNeededListener;
    }

    public void setOnChatCleanedListener(OnKernelEventListener onChatCleanedListener) {
        this.mOnChatCleanedListener = onChatCleanedListener;
    }

    // Only the next start skips revalidation, because start sets the flag back to true.
    public void doNotRevalidateToken() {
        this.revalidateToken = false;
    }

    // Saves the account name so start can find the account again later; it does not set
    // authenticated, so start must still run.
    public void setAuthenticated(String sid, Account account) {
        Log.d("Chat", "Kernel authenthicated");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Account", account.name);
        editor.commit();

        this.account = account;
    }

    // The listener fires only when leaving an authenticated session or on the first failed start;
    // repeated calls stay silent. isGcmSent is reset either way.
    private void setNotAuthenticated() {
        Log.d("Chat", "Kernel not authenthicated");
        Log.d("Chat", "authenticated=" + String.valueOf(authenticated));
        Log.d("Chat", "firstRun=" + String.valueOf(firstRun));
        if (authenticated || firstRun) {
            firstRun = false;
            authenticated = false;
            account = null;
            if (mOnAuthenticationNeededListener != null) {
                mOnAuthenticationNeededListener.onKernelEvent();
            }
        }

        isGcmSent = false;
    }

    // Removes SID from the account manager's cache so the next getAuthToken asks the authenticator
    // again; with no account the exception is logged and nothing happens.
    private void invalidateToken() {
        try {
            mAccountManager.invalidateAuthToken(account.type, SID);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void getToken(final OnKernelEventListener finishListener) {
        Log.d("Chat", "Get token");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private AccountManagerFuture<Bundle> future;
            private boolean ok = true;

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d("Chat", "Get token 1");
                try {
                    // From API 14 the overload with an options Bundle is used; older devices use
                    // the earlier overload with the same account and token type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        future = mAccountManager.getAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE, null, false, null, null);
                    } else {
                        future = mAccountManager.getAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE, false, null, null);
                    }
                } catch (NullPointerException e) {
                    ok = false;
                    e.printStackTrace();
                }
                Log.d("Chat", "ok=" + String.valueOf(ok));
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("Chat", "Get token 2");

                SID = "";
                if (ok) {
                    try {
                        Bundle bnd = future.getResult();
                        SID = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.d("Chat", "Get token 3");
                finishListener.onKernelEvent();
            }
        };
        // From API 11 the task runs on the thread pool, so it does not wait behind other serial
        // AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute((Void) null);
        }
    }

    // Fetches the cached token, invalidates it and fetches again, so the listener sees a token the
    // authenticator has just issued.
    private void revalidateToken(final OnKernelEventListener listener) {
        Log.d("Chat", "Revalidate token 1");
        getToken(new OnKernelEventListener() {
            @Override
            public void onKernelEvent() {
                Log.d("Chat", "Revalidate token 2");
                invalidateToken();
                getToken(listener);
            }
        });
    }

    // The first read of a key is cached as an Integer; later reads return the cached value until
    // clearPrefsCache is called.
    public int getPrefsInt(String name, int defValue) {
        if (prefsCache.containsKey(name)) {
            return (Integer) prefsCache.get(name);
        } else {
            prefsCache.put(name, prefs.getInt(name, defValue));
            return (Integer) prefsCache.get(name);
        }
    }

    public void clearPrefsCache() {
        prefsCache.clear();
    }

    // Formats each report field as a block between dashed lines and posts the text as UTF-8 form
    // fields. IOException becomes ReportSenderException so ACRA sees the send as failed, and the
    // client's connections are shut down in every case.
    public class MyReportSender implements ReportSender {

        @Override
        public void send(CrashReportData report) throws ReportSenderException {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                StringBuffer buffer = new StringBuffer();

                for (Map.Entry<ReportField, String> entry : report.entrySet()) {
                    buffer.append("------\n");
                    buffer.append(entry.getKey().toString());
                    buffer.append(":\n");
                    buffer.append(entry.getValue());
                    buffer.append("\n------\n\n");
                }

                HttpPost httppost = new HttpPost("http://wap.mafia-chat.example/utils/app-email-report.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("aid", "0"));
                nameValuePairs.add(new BasicNameValuePair("text", buffer.toString()));
                nameValuePairs.add(new BasicNameValuePair("setMarkupType", "xml"));
                UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                form.setContentEncoding("UTF-8");
                httppost.setEntity(form);

                // Execute HTTP Post Request
                httpclient.execute(httppost);

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                throw new ReportSenderException("The report is not sent", e);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

    }

    // Callback with no arguments, used for token fetches, chat clearing and the
    // authentication-needed event.
    public interface OnKernelEventListener {

        void onKernelEvent();

    }

    // onStart runs when a session has started in startChat; onStop runs in stop.
    public interface StateListener {

        void onStart();

        void onStop();

    }

    // Receives each parsed answer with its user maps and the time the request began, which the
    // caller can use to measure or order answers.
    public interface OnChatRefreshListener {

        void onChatRefresh(Document document, HashMap<String, String> users, HashMap<String, String> avatars, long queryStartTime);

    }

}
