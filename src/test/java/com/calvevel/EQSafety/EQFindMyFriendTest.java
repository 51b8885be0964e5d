/*
 * Tests the find-my-friend flow end to end against the stub server: generating a share link, then
 * opening a friend's link and accepting, stopping or cancelling the request. A test opens the
 * friend's notification and location sockets through peer(), which records them in peers so that
 * closePeers shuts them after the test. shareAlways runs before each test so the location service
 * shares. openAppLink launches through a VIEW intent and polls open() until both service sockets
 * are OPEN, because messages sent earlier are dropped. Assertions then poll with waitFor on the
 * server's friend list and on the messages each Peer has collected.
 */
package com.calvevel.EQSafety;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;

import com.calvevel.EQSafety.EQLocationService.ShareMyLocation;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app link carrying my device id, and a friend's request opened from it: accept, stop
 * and cancel reach the stand-in and the friend, whose sockets this test holds.
 */
public class EQFindMyFriendTest extends EQAppTestBase {

    /**
     * Every socket opened by peer() is kept here so that closePeers can shut it after the test,
     * whether the test passed or failed.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void shareAlways() {
        // Runs before each test, so the setting is already in place when the activity and the
        // location service start.
        EQSettings.getInstance().setShareMyLocation(ShareMyLocation.ALWAYS);
    }

    @After
    public void closePeers() throws Exception {
        // closeBlocking waits until each close has finished, so no friend connection is still open
        // when the next test begins.
        for (Peer peer : peers)
            peer.closeBlocking();
    }

    // The shared link carries the app link with my device id, and it is absolute
    @Test
    public void generateSharesTheAppLinkWithMyDeviceId() throws Exception {
        EQMainActivity main = launch();
        // Index 5 is the find-my-friend screen, in the menu order that EQMainActivityTest checks;
        // running the looper lets the fragment transaction finish before the button is looked up.
        shadowOf(main).clickMenuItem(5);
        host.runMainLooper(100);
        main.findViewById(R.id.app_link_generate_button).performClick();
        // The generate button starts an activity rather than returning a value, so the link is
        // read from the next started intent: its EXTRA_TEXT is the outer link, and that link's
        // "link" query parameter holds the app link.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT));
        // a link that opens: absolute, on the link domain
        assertEquals("https://share.app.example/", shared.getScheme() + "://" + shared.getAuthority() + shared.getPath());
        // getQueryParameter decodes the nested app link, so it parses as a URI of its own with its
        // own host and deviceId.
        Uri appLink = Uri.parse(shared.getQueryParameter("link"));
        assertEquals("fmf.app.example", appLink.getHost());
        assertEquals(EQHost.DEVICE_ID, appLink.getQueryParameter("deviceId"));
    }

    @Test
    public void acceptLinksAndTellsTheFriendThenStopUnlinks() throws Exception {
        // Both of friend1's sockets connect before the app opens, so the notification for the
        // accept, and the location sent later, have a receiver.
        Peer friendNotifications = peer("notification", "friend1");
        Peer friendLocation = peer("location", "friend1");
        EQMainActivity main = openAppLink("friend1");
        // The ResultReceiver adds to this list from the main looper while waitFor reads it, so a
        // copy-on-write list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        // The service passes data back through the "internalReceiver" extra; only bundles that
        // carry a "message" key are kept.
        main.startService(new Intent(main, EQLocationService.class).putExtra("internalReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (data.containsKey("message"))
                    messages.add(data.getString("message"));
            }
        }));
        // The service has to be running with this receiver before the friend's location is sent,
        // or the message has nowhere to go.
        host.startServices();

        main.findViewById(R.id.msg_accept_button).performClick();
        // Accepting has two effects that are awaited together: the server lists friend1 as my
        // friend, and friend1's notification socket gets exactly one message.
        waitFor(() -> server.getFriends(EQHost.DEVICE_ID).contains("friend1") && friendNotifications.received.size() == 1, 5000);
        assertTrue(friendNotifications.received.get(0).contains("accepted"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.currently_sharing_msg_layout).getVisibility());
        // The friend reports on its location socket; the assertion below shows that the service
        // relays only lat and lon, without the DeviceId.
        friendLocation.send("{\"DeviceId\":\"friend1\",\"lat\":41.5862,\"lon\":-88.1431}");
        waitFor(() -> !messages.isEmpty(), 5000);
        assertEquals("{\"lat\":41.5862,\"lon\":-88.1431}", messages.get(0));

        // Another screen and back through the menu: the running share is shown, so it can stop.
        shadowOf(main).clickMenuItem(0);
        shadowOf(main).clickMenuItem(5);
        host.runMainLooper(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.currently_sharing_msg_layout).getVisibility());
        // The stop button is clicked only after the screen has been reopened through the menu.
        main.findViewById(R.id.msg_stop_button).performClick();
        // Stop undoes the link, so the friend list is empty again, and it sends a second
        // notification to the same friend socket.
        waitFor(() -> server.getFriends(EQHost.DEVICE_ID).isEmpty() && friendNotifications.received.size() == 2, 5000);
        assertTrue(friendNotifications.received.get(1).contains("stopped"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.create_app_link_layout).getVisibility());
    }

    @Test
    public void cancelOnlyTellsTheFriend() throws Exception {
        // Cancel never creates a link, so only the friend's notification socket is needed.
        Peer friendNotifications = peer("notification", "friend2");
        EQMainActivity main = openAppLink("friend2");
        main.findViewById(R.id.msg_cancel_button).performClick();
        waitFor(() -> friendNotifications.received.size() == 1, 5000);
        assertTrue(friendNotifications.received.get(0).contains("cancelled"));
        // Checked after the notification has arrived, so the cancel has been handled by the time
        // the empty friend list is read.
        assertTrue(server.getFriends(EQHost.DEVICE_ID).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.create_app_link_layout).getVisibility());
    }

    /**
     * Opens the app from the friend's link and waits until both of its sockets are open (a
     * message sent before that is dropped), showing the request.
     */
    private EQMainActivity openAppLink(String friendId) throws Exception {
        // The VIEW intent carries the friend's id as the deviceId query parameter; get() returns
        // the launched activity.
        EQMainActivity main = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://fmf.app.example/?deviceId=" + friendId))).get();
        // The wait is 10 s because both services have to connect to the server before a message is
        // sent.
        waitFor(() -> open(EQLocationService.class, "socket") && open(EQNotificationService.class, "mWebSocketClient"), 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.share_location_msg_layout).getVisibility());
        return main;
    }

    /**
     * Reads the named private socket field from the service instance that host keeps under the
     * class name. The result is false while the field is null or the socket is not yet OPEN. A
     * missing or renamed field throws AssertionError and fails the test, instead of returning
     * false until waitFor times out.
     */
    private boolean open(Class<?> service, String socketField) {
        try {
            Field f = service.getDeclaredField(socketField);
            f.setAccessible(true);
            WebSocketClient socket = (WebSocketClient) f.get(host.services.get(service.getName()).get());
            return socket != null && socket.getReadyState() == WebSocket.READYSTATE.OPEN;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Peer peer(String kind, String deviceId) throws Exception {
        // The socket path is chosen by kind ("notification" or "location"), and deviceId tells the
        // server which device this socket belongs to.
        Peer peer = new Peer(new URI("ws://127.0.0.1:18080/" + kind + "/websocket?deviceId=" + deviceId));
        // connectBlocking returns false when the handshake fails, so an unreachable server fails
        // the test here rather than later.
        assertTrue(peer.connectBlocking());
        peers.add(peer);
        return peer;
    }

    /** One socket of the friend's device, keeping the messages that reach it. */
    private static class Peer extends WebSocketClient {
        /**
         * Filled on the socket's own thread and read by waitFor on the test thread, hence the
         * copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(URI uri) {
            // Draft_17 selects the RFC 6455 handshake.
            super(uri, new Draft_17());
        }

        /**
         * Open, close and error are ignored; a failure shows up as messages that never arrive in
         * received.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
