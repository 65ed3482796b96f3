/*
 * The app's one websocket to the backend (GlobalVars.WS_BASE_URL, authenticated by the user's
 * token). Chat messages it receives are kept for the chat list and raise the chat badge;
 * notification events raise the notification badge of the MainActivity it was last given.
 */
package com.jaldarix.tools;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.vars.GlobalVars;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    private static WebSocketClient instance;
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private Context context;

    private WebSocketClient(Context ctx) {
        super(URI.create(GlobalVars.WS_BASE_URL + "/?token=" + ApiServiceProvider.getAccessTokenUser(ctx)));
    }

    public static synchronized WebSocketClient getInstance(Context ctx) {
        if (instance == null) {
            instance = new WebSocketClient(ctx);
            instance.connect();
        }
        return instance;
    }

    public void updateContext(Context ctx) {
        context = ctx;
    }

    public void disconnect() {
        synchronized (WebSocketClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
        close();
    }

    /**
     * The chat messages received so far, oldest first, as "sender: text".
     */
    public static List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    public void onMessage(String message) {
        JsonObject event = JsonParser.parseString(message).getAsJsonObject();
        String type = event.get("type").getAsString();
        if (type.equals("chat")) {
            messages.add(event.get("from").getAsString() + ": " + event.get("text").getAsString());
        }
        if (context instanceof MainActivity) {
            MainActivity main = (MainActivity) context;
            if (type.equals("chat")) {
                main.badgeChat("");
                main.updateLvChatAdapter();
            } else if (type.equals("notification")) {
                main.badgeNotif("");
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
