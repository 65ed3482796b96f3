/*
 * Rows of NotifsFragment: the notification's text and date, new ones in bold.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldarix.models.v2.Notification;

import java.util.ArrayList;

/**
 * Reads straight from the list it is given; refresh swaps in a new list rather than editing the
 * old one.
 */
public class ListNotificationsAdapter extends BaseAdapter {

    private final Context ctx;
    private ArrayList<Notification> notifications;

    public ListNotificationsAdapter(Fragment fragment, Context ctx, ArrayList<Notification> notifications) {
        this.ctx = ctx;
        this.notifications = notifications;
    }

    /**
     * Replaces the held reference, and notifyDataSetChanged makes the ListView ask again for the
     * count and the rows.
     */
    public void refresh(ArrayList<Notification> list) {
        notifications = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not follow a notification when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every field below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Notification notification = getItem(position);
        TextView tvMessage = (TextView) convertView.findViewById(android.R.id.text1);
        tvMessage.setText(notification.getMessage());
        // Both weights are set explicitly because a reused row would otherwise keep the bold of
        // the notification it showed before; the status and its name must be non-null.
        tvMessage.setTypeface(null, notification.getStatus().getName().equals("STATUS_NEW") ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(notification.getCreatedAt());
        return convertView;
    }
}
