/*
 * The chat list: the messages received on the app's websocket, oldest first. It registers itself
 * as its MainActivity's chatFragment, which refreshes it when a message arrives.
 */
package com.jaldarix.sphere.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.WebSocketClient;

/**
 * Rebuilds its list from WebSocketClient's messages on each refresh; MainActivity reaches it
 * through the chatFragment field set in onCreate.
 */
public class ChatFragment extends Fragment {

    private ListView lvChat;

    /**
     * Registers as soon as the fragment is created, before it has a view; the cast requires the
     * host to be a MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).chatFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        lvChat = (ListView) view.findViewById(R.id.lvChat);
        // The empty view takes the list's place while there are no messages.
        lvChat.setEmptyView(view.findViewById(R.id.tvEmptyChat));
        refreshAction(false);
        return view;
    }

    public void refreshAction(Boolean showMessage) {
        // Refreshes that arrive before onCreateView are dropped; the first refresh, made when the
        // view is built, picks up any messages that came in meanwhile.
        if (lvChat == null) {
            return;
        }
        // A new adapter each time takes the current messages, so no change notification is needed.
        lvChat.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, WebSocketClient.getMessages()));
        if (showMessage) {
            Helper.messageToaster(getContext(), getString(R.string.reload_in_progress));
        }
    }
}
