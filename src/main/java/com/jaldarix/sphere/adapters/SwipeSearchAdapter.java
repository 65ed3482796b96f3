/*
 * Rows of sphere members (name, then job and company), filtered on those texts, case ignored.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jaldarix.models.v2.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps two lists: allMembers, which is never changed, is what every filter searches, and
 * shownMembers is what the rows show.
 */
public class SwipeSearchAdapter extends BaseAdapter implements Filterable {

    private final Context ctx;
    private final List<UserProfile> allMembers;
    private List<UserProfile> shownMembers;

    public SwipeSearchAdapter(Context ctx, List<UserProfile> members) {
        this.ctx = ctx;
        this.allMembers = members;
        // Both start as the same list, so every member is shown before any filter runs.
        this.shownMembers = members;
    }

    @Override
    public int getCount() {
        return shownMembers.size();
    }

    @Override
    public UserProfile getItem(int position) {
        return shownMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows keep their views, and both texts are rewritten below on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        UserProfile member = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(member.getFullname());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(member.getJob() + " - " + member.getJobSociety());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Locale.ROOT keeps lowercasing independent of the device language. A null or
                // blank query gives "", which every text contains, so all members come back.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<UserProfile> found = new ArrayList<>();
                // Runs on Filter's worker thread, reads only allMembers, and builds a new list
                // each time.
                for (UserProfile member : allMembers) {
                    // Example: the query " DEV " becomes "dev", which matches a member whose
                    // joined text is "ann lee developer acme".
                    String text = (member.getFullname() + " " + member.getJob() + " " + member.getJobSociety()).toLowerCase(Locale.ROOT);
                    if (text.contains(query)) {
                        found.add(member);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; replacing the reference and then notifying keeps getCount
                // and getItem in step.
                shownMembers = (List<UserProfile>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
