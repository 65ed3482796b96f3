/*
 * Robolectric tests that drive MainActivity against the test server set up by AppTestBase. Each
 * test signs a fresh user in through the API, opens MainActivity with startMain, acts on the
 * bottom navigation or on broadcasts, and polls with waitFor until the asynchronous result shows.
 * One test covers the four tabs, push registration and a chat message arriving over the websocket.
 * Another covers network loss raising a toast and then routing to NotConnectedActivity. The last
 * re-stores the token with the flag set and expects a page change to send the user to
 * RegisterActivity.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.jaldarix.tools.AppDatasManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

public class MainActivityTest extends AppTestBase {

    /** Another signed-in user's websocket, to send chat messages to the app's user. */
    private static WebSocketClient otherUser(String token) throws Exception {
        // This is a separate org.java_websocket client, not the app's singleton, connected with
        // the other user's token; its callbacks are empty because the test only sends through it.
        WebSocketClient ws = new WebSocketClient(new URI("ws://localhost:" + server.wsPort() + "/?token=" + token)) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) {}
            public void onClose(int c, String r, boolean remote) {}
            public void onError(Exception e) {}
        };
        // connectBlocking waits for the handshake, so a send right after it does not hit a socket
        // that is still opening.
        ws.connectBlocking();
        return ws;
    }

    @Test
    public void mainShowsTabsRegistersPushAndReceivesChat() throws Exception {
        // The second account is made by a direct HTTP call; only its token is read from the JSON
        // answer, and nothing of it is stored in the app's preferences.
        String other = http("POST", "/api/connect", "type=facebook&access_token=other" + System.nanoTime(), null);
        String otherToken = com.google.gson.JsonParser.parseString(other).getAsJsonObject().get("token").getAsString();
        String token = signInNewUser();
        int myId = AppDatasManager.getUserAppDatas(RuntimeEnvironment.getApplication()).getId();

        MainActivity main = startMain();
        assertEquals(4, main.adapter.getCount());
        assertEquals(4, main.bottomNavigationView.getMenu().size());
        // Push registration happens in the background, so the test polls the server until a device
        // is recorded for this token; its value must start with "gcm:gcm-".
        waitFor(() -> server.pushDevice(token) != null);
        assertTrue(server.pushDevice(token).startsWith("gcm:gcm-"));

        // The chat tab shows the messages that reach the user's websocket, and its badge shows.
        main.bottomNavigationView.setSelectedItemId(R.id.ivNewMsg);
        assertNotNull(main.chatFragment);
        WebSocketClient ws = otherUser(otherToken);
        // The test sends only after the server reports the app's user connected, so the message
        // has a receiving socket.
        waitFor(() -> server.connected(myId));
        ws.send("{\"to\":" + myId + ",\"text\":\"Hello there\"}");
        ListView lvChat = main.chatFragment.getView().findViewById(R.id.lvChat);
        // The newest row must end with ": Hello there", the "sender: text" form in which
        // WebSocketClient stores chat messages.
        waitFor(() -> lvChat.getAdapter() != null && lvChat.getAdapter().getCount() > 0
                && ((String) lvChat.getAdapter().getItem(lvChat.getAdapter().getCount() - 1)).endsWith(": Hello there"));
        // An empty string is the badge text that badgeChat("") sets when a chat message arrives.
        assertEquals("", main.badgeChat.getBadgeText());
        ws.close();
    }

    @Test
    public void networkLossIsToldAndOpensNotConnectedScreen() throws Exception {
        signInNewUser();
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes Helper.isOnline report offline for the broadcasts
        // below.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The first broadcast after registering is the sticky current state and is skipped.
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // This second broadcast is the one the receiver handles as a real change.
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> main.getString(R.string.network_down_info).equals(ShadowToast.getTextOfLatestToast()));

        main.bottomNavigationView.setSelectedItemId(R.id.ivTabProfil);
        Intent notConnected = waitForStarted(main, NotConnectedActivity.class);
        // The profile tab, selected while offline, is passed on as pager position 3.
        assertEquals(3, notConnected.getIntExtra("vp_pos", -1));
    }

    @Test
    public void pageChangeWithoutOauth2TokenSendsToRegister() throws Exception {
        signInNewUser();
        MainActivity main = startMain();
        String token = com.jaldarix.API.ApiServiceProvider.getAccessTokenUser(main);
        // The same token is saved again with the last flag true; the next page change must then
        // open RegisterActivity with force_return_to_main_activity and finish MainActivity.
        com.jaldarix.API.ApiServiceProvider.setAccessTokenUser(main, token, true);
        main.bottomNavigationView.setSelectedItemId(R.id.ivNewNotif);
        Intent register = waitForStarted(main, RegisterActivity.class);
        assertTrue(register.getBooleanExtra("force_return_to_main_activity", false));
        assertTrue(main.isFinishing());
    }
}
