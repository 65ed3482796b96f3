/*
 * The pages of MainActivity's pager: 0 home, 1 notifications, 2 chat, 3 profile and, when the QR
 * code scanner is enabled, 4 scan.
 */
package com.jaldarix.sphere.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.fragments.ChatFragment;
import com.jaldarix.sphere.fragments.NotifsFragment;
import com.jaldarix.sphere.fragments.ProfilFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final int mNumOfTabs;

    public TabsPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case MainActivity.TAB_NOTIFS_ID:
                return new NotifsFragment();
            case MainActivity.TAB_CHAT_ID:
                return new ChatFragment();
            case MainActivity.TAB_PROFILE_ID:
                return new ProfilFragment();
            default:
                // Home and scan have no screen of their own yet.
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
