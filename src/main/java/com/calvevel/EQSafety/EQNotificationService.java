/*
 * Keeps one WebSocket to the notification server, addressed with this device's ANDROID_ID. Each
 * message that arrives becomes a stored, acknowledged and displayed notification. onStartCommand
 * opens the socket when the config already names a url; otherwise configLoadedReceiver opens it
 * once the config arrives. After any close the socket is reopened five seconds later, until
 * onDestroy sets destroyed. Incoming text passes from onMessage to notificationReceiver, which
 * writes the file and sends a "received" ack. It then moves to the main thread to post the
 * EQNotification to the ResultReceiver and open EQMessageDialog. The socket and DeviceId are
 * static, so the static ack can send while no screen holds the service.
 */
package com.calvevel.EQSafety;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.Interface.EQNotificationAcknowledger;
import com.calvevel.EQSafety.Interface.EQNotificationReceiver;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Models.UserNotifications;
import com.calvevel.EQSafety.Networking.EQError;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.net.URI;

/**
 * Keeps the notification socket named by the config open for this device. Each notification that
 * arrives is stored as the file notif_<messageId> in the files directory, acknowledged as received,
 * handed to the "internalReceiver" ResultReceiver under "notification" and shown in EQMessageDialog.
 */
public class EQNotificationService extends Service {

    private static final String LOGTAG = EQNotificationService.class.getSimpleName();

    /**
     * resultCode of a "notification" bundle: a notification that just arrived, or one whose detail
     * the open app should show (sent by showNotificationDetail).
     */
    public static final int NOTIFICATION_RECEIVED = 0;
    public static final int NOTIFICATION_DETAIL = 1;

    /**
     * Each close schedules one retry after this many milliseconds, so a server that keeps refusing
     * is retried about every five seconds.
     */
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * The same request code and intent each onCreate make FLAG_UPDATE_CURRENT reuse one
     * PendingIntent, so setInexactRepeating replaces the earlier alarm instead of adding another.
     */
    private static final int ALARM_REQUEST_CODE = 2;

    /**
     * This device's ANDROID_ID, set in onCreate. The socket address, acks and find-my-friend
     * messages carry it.
     */
    public static String DeviceId;

    /**
     * Static so that ack can send without a bound service.
     */
    private static WebSocketClient mWebSocketClient;

    /**
     * Latest ResultReceiver passed in as "internalReceiver". A start without one keeps the
     * previous receiver, and onDestroy hands this one on with its restart broadcast.
     */
    private ResultReceiver receiver;
    /**
     * Set in onDestroy so that pending delayed reconnects and late config broadcasts open no new
     * socket.
     */
    private boolean destroyed = false;
    /**
     * WebSocket callbacks run on the client's own threads; reconnects, the receiver hand-off and
     * the dialog are posted to the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every bindService caller gets this binder; getService returns the running instance.
     */
    private final IBinder binder = new EQServiceBinder();

    /**
     * The callbacks EQNotificationReceiver calls, one per bundle key it reads.
     */
    public interface CallBack {
        void onNotificationReceived(int resultCode, EQNotification eqNotification);
        void onNotificationListReceived(UserNotifications userNotifications);
        void onNotificationDetailReceived(UserNotification userNotification);
        void onConfgApiLoaded(EQConfigAPIResponse apiConfig);
        void onRouteCalculation(EQRouteInfo eqRouteInfo);
        void onDestinationReached(String isDestinationReached);
        void onError(EQError error);
    }

    public class EQServiceBinder extends Binder {
        public EQNotificationService getService() {
            return EQNotificationService.this;
        }
    }

    /**
     * Starts the service with no extras, so a running instance keeps its receiver and a new one
     * has none until a start brings one.
     */
    public void start(Context context) {
        context.startService(new Intent(context, EQNotificationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any connect, because the socket address and every message read it.
        DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The alarm lets EQServicesAlarmReceiver start this service again if it is no longer running.
        Intent alarmIntent = new Intent(this, EQServicesAlarmReceiver.class);
        alarmIntent.putExtra("service", "EQNotificationService");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, alarmIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // First fires fifteen minutes after creation and then about every fifteen minutes; being
        // inexact, the system may batch it, and ELAPSED_REALTIME_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        // Every config-loaded broadcast calls connectWebSocket, which leaves a live socket alone;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(configLoadedReceiver,
                new IntentFilter(EQApiConstants.EQ_CONFIGAPI_LOADED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start without the extra, including a sticky restart that delivers a null intent,
            // leaves the current receiver.
            ResultReceiver r = intent.getParcelableExtra("internalReceiver");
            if (r != null)
                receiver = r;
        }
        // Without a notification url yet, configLoadedReceiver connects once the config is loaded.
        if (EQSettings.getInstance().getNotificationUrl() != null)
            connectWebSocket();
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Set first, so the onClose caused by the close below, or one already pending, finds it
        // and does not reconnect.
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configLoadedReceiver);
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        // The current receiver is attached under "internalReceiver", the same extra that
        // onStartCommand reads.
        Intent restart = new Intent(this, EQNotificationServiceRestartReceiver.class);
        restart.putExtra("internalReceiver", receiver);
        sendBroadcast(restart);
        super.onDestroy();
    }

    private BroadcastReceiver configLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectWebSocket();
        }
    };

    /**
     * An open or connecting socket is kept, so repeated starts and config reloads do not stack
     * connections. A socket closed by the other side is reopened after a delay.
     */
    private synchronized void connectWebSocket() {
        // Read on every connect, so a reloaded config's url is used next time; a socket that is
        // already open stays on its old url.
        String url = EQSettings.getInstance().getNotificationUrl();
        if (url == null || destroyed)
            return;
        if (mWebSocketClient != null) {
            WebSocket.READYSTATE state = mWebSocketClient.getReadyState();
            // A client stays NOT_YET_CONNECTED until its connect thread runs: that one is on its way too.
            if (state != WebSocket.READYSTATE.CLOSING && state != WebSocket.READYSTATE.CLOSED)
                return;
            mWebSocketClient.close();
        }
        try {
            // Example: url "U" with DeviceId "abc" connects to "U?deviceId=abc". A malformed url
            // throws in new URI and is logged below, with no retry.
            mWebSocketClient = new WebSocketClient(new URI(url + "?deviceId=" + DeviceId), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.d(LOGTAG, "Notification WebSocket opened | " + this.uri.toString());
                }

                @Override
                public void onMessage(String message) {
                    try {
                        // Runs on the socket's thread. Text that is not a JSON object is logged
                        // and dropped without an ack.
                        notificationReceiver.onNotificationReceived(new JSONObject(message));
                    } catch (JSONException e) {
                        Log.e(LOGTAG, "onMessage: not a notification: " + message, e);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(LOGTAG, "Notification WebSocket closed: " + code + " " + reason);
                    // Every close, from either side, schedules a retry; the destroyed check and
                    // the ready-state check in connectWebSocket stop it when the service is gone
                    // or a newer socket is live.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectWebSocket();
                        }
                    }, RECONNECT_DELAY_MS);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(LOGTAG, "Notification WebSocket err:", e);
                }
            };
            // Only onClose schedules a retry, so exceptions caught below while building or
            // starting the client leave no retry behind.
            mWebSocketClient.connect();
        } catch (Exception e) {
            Log.e(LOGTAG, "connectWebSocket", e);
        }
    }

    /**
     * Stores, acknowledges, hands on and shows each notification that arrives.
     */
    private final EQNotificationReceiver notificationReceiver = new EQNotificationReceiver() {
        @Override
        public void onNotificationReceived(JSONObject notificationJSON) {
            // Serialized once, so the stored file and the EQNotification are built from the same
            // text.
            final String text = notificationJSON.toString();
            String messageId;
            try {
                // A message without "messageId" throws here and is dropped: not stored,
                // acknowledged or shown.
                messageId = notificationJSON.getString("messageId");
                // MODE_PRIVATE overwrites, so a repeated messageId replaces the earlier file and
                // is acknowledged and shown again.
                FileOutputStream out = openFileOutput("notif_" + messageId, Context.MODE_PRIVATE);
                out.write(text.getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                Log.e(LOGTAG, "onNotificationReceived: not stored", e);
                return;
            }
            // Sent only after the file is written, so any notification acknowledged as received
            // has been stored.
            notificationAcknowledger.sendAck(messageId, notificationJSON);
            // Building the EQNotification, the receiver hand-off and startActivity run on the main
            // thread, not on the socket's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EQNotification eqNotification = new EQNotification(text);
                    sendToReceiver(NOTIFICATION_RECEIVED, eqNotification);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    Intent dialog = new Intent(EQNotificationService.this, EQMessageDialog.class);
                    dialog.putExtra("notification", eqNotification);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                }
            });
        }
    };

    private final EQNotificationAcknowledger notificationAcknowledger = new EQNotificationAcknowledger() {
        @Override
        public void sendAck(String msgID, JSONObject notificationJSONObject) {
            // Only the id and a fixed "received" status go out; the JSON object is not used.
            sendAckMessage(msgID, "received");
        }
    };

    /**
     * Sends the acknowledgement with status ("read" from the detail screen) for n. Nothing is sent
     * for a null n or while the socket is not open.
     */
    public static void ack(EQNotification n, String status) {
        if (n == null)
            return;
        sendAckMessage(n.getMessageId(), status);
    }

    /**
     * Example: id "m1" and status "read" send an object with type "ack", messageId "m1", status
     * "read" and this device's DeviceId.
     */
    private static void sendAckMessage(String messageId, String status) {
        try {
            JSONObject ack = new JSONObject();
            ack.put("type", "ack");
            ack.put("messageId", messageId);
            ack.put("status", status);
            ack.put("deviceId", DeviceId);
            send(ack.toString());
        } catch (JSONException e) {
            Log.e(LOGTAG, "sendAckMessage", e);
        }
    }

    private static boolean send(String message) {
        // Read into a local once, so an onDestroy that nulls the field between the check and the
        // send cannot affect this call.
        WebSocketClient client = mWebSocketClient;
        // Messages are dropped, not queued, while the socket is connecting or closed; the return
        // value tells which happened.
        if (client == null || client.getReadyState() != WebSocket.READYSTATE.OPEN) {
            Log.w(LOGTAG, "Notification WebSocket not open, not sent: " + message);
            return false;
        }
        client.send(message);
        return true;
    }

    /**
     * Hands n to the receiver under "notification" with resultCode NOTIFICATION_DETAIL, so the
     * open app shows its detail.
     */
    public void showNotificationDetail(EQNotification n) {
        if (n != null)
            sendToReceiver(NOTIFICATION_DETAIL, n);
    }

    private void sendToReceiver(int resultCode, EQNotification n) {
        // Without a receiver the notification is still stored and its dialog shown; only this
        // hand-off is skipped.
        if (receiver == null)
            return;
        Bundle data = new Bundle();
        data.putParcelable("notification", n);
        receiver.send(resultCode, data);
    }

    /**
     * Tells the friend's device that this device accepted ("accept"), declined ("cancel") or
     * ended ("stop") location sharing, as a notification its app shows.
     */
    public void sendFMFNotification(String friendId, String action) {
        // Seconds since the epoch; expires is 86400 s later, e.g. now 1000 gives expires 87400.
        long now = System.currentTimeMillis() / 1000;
        String body;
        // Any action other than "accept" or "cancel", null included, gets the stopped-sharing
        // text.
        if ("accept".equals(action))
            body = "Device " + DeviceId + " accepted your request and is sharing its location with you.";
        else if ("cancel".equals(action))
            body = "Device " + DeviceId + " cancelled your request to share locations.";
        else
            body = "Device " + DeviceId + " stopped sharing its location with you.";
        try {
            JSONObject notification = new JSONObject();
            // The millisecond clock keeps ids from this device apart for calls at least a
            // millisecond apart.
            notification.put("messageId", "fmf-" + DeviceId + "-" + System.currentTimeMillis());
            notification.put("server_ts", now);
            notification.put("messageType", EQApiConstants.NOTIFICATION_TYPE_NORMAL);
            notification.put("priority", 10);
            notification.put("subject", "Find my friend");
            notification.put("body", body);
            notification.put("expires", now + 24 * 60 * 60);
            JSONObject message = new JSONObject();
            // The notification goes inside an "fmf" envelope addressed to friendId, and send drops
            // it if the socket is not open.
            message.put("type", "fmf");
            message.put("to", friendId);
            message.put("action", action);
            message.put("notification", notification);
            send(message.toString());
        } catch (JSONException e) {
            Log.e(LOGTAG, "sendFMFNotification", e);
        }
    }
}
