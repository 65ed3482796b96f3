/*
 * Shows the signed-in user's notifications in a pull-to-refresh list, keeping only chat requests
 * and announcements. onCreateView starts GetNotifsTask, whose success callback builds the adapter
 * through initNotifs. Later swipes or refreshAction calls run GetRefreshNotifsTask, which passes
 * the new data to refreshLvContent to replace the adapter's rows in place. Both paths filter by
 * type code and hand the result to manageCountNotifs, which may ask the host MainActivity to show
 * its notification badge. While the first request is pending, a loading animation container is
 * shown instead of the content.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.ListNotificationsAdapter;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotifsFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private GetNotifsTask mGetNotifsTask;
    private GetRefreshNotifsTask mGetRefreshNotifsTask;

    private View view = null;

    private Context ctx;
    private Activity thisActivity;
    private Toolbar tbFragmentNotif;
    private LinearLayout llEmptyState;
    private LinearLayout llContentLotieAnimation;
    private LinearLayout llContentNotif;
    private ListView lvNotifs;
    private ListNotificationsAdapter adapterNotifs;
    private MainActivity activityMainAccessor;
    private SwipeRefreshLayout swipeRefreshLayout;

    public NotifsFragment() {}

    public static NotifsFragment newInstance(String param1, String param2) {
        NotifsFragment fragment = new NotifsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getContext();
        thisActivity = getActivity();
        // The host must be MainActivity: this cast throws ClassCastException otherwise, and badge
        // updates and chat reloads all go through this reference.
        activityMainAccessor = (MainActivity) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifs, container, false);
        lvNotifs = (ListView) view.findViewById(R.id.lvNotifs);
        llEmptyState = (LinearLayout) view.findViewById(R.id.llEmptyState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_lv);
        tbFragmentNotif = (Toolbar) view.findViewById(R.id.tbFragmentNotif);
        llContentLotieAnimation = (LinearLayout) view.findViewById(R.id.llContentLotieAnimation);
        llContentNotif = (LinearLayout) view.findViewById(R.id.llContentNotif);

        ((MainActivity) getActivity()).setSupportActionBar(tbFragmentNotif);

        // Load datas
        if (Helper.checkiFAuth(ctx)) {
            // Hide the list and show the loading animation until the first request answers; both
            // callbacks of GetNotifsTask swap them back. When the user is not authenticated,
            // nothing is loaded and no refresh listener is set, so the list stays empty.
            llContentNotif.setVisibility(View.GONE);
            llContentLotieAnimation.setVisibility(View.VISIBLE);
            mGetNotifsTask = new GetNotifsTask();
            mGetNotifsTask.execute((Void) null);

            // swipe refresh
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Pull-to-refresh passes false so no toast appears; the spinner is
                            // stopped by the refresh callbacks.
                            refreshAction(false);
                        }
                    }
            );
        }

        return view;
    }

    /**
     * Builds a new adapter, on the first load or on a refresh after a failed first load. Keeps
     * notifications whose type code is CHAT_ASK or SPHERE_ANNOUNCEMENT, so codes CHAT_ASK, OTHER,
     * SPHERE_ANNOUNCEMENT yield two rows. Every item must have a non-null type and code, or the
     * loop throws.
     */
    private void initNotifs(final ArrayList<Notification> list) {
        ArrayList<Notification> listFiltered = new ArrayList<Notification>();
        for (Notification n : list) {
            if (n.getNotificationType().getCode().equals("CHAT_ASK") || n.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT")) {
                listFiltered.add(n);
            }
        }
        manageCountNotifs(listFiltered);
        adapterNotifs = new ListNotificationsAdapter(this, ctx, listFiltered);
        lvNotifs.setAdapter(adapterNotifs);
        // The ListView shows llEmptyState whenever the filtered list has no rows.
        lvNotifs.setEmptyView(llEmptyState);
    }

    /**
     * Delegates to the host MainActivity; nothing in this fragment calls it.
     */
    public void forceReloadChatFragment() {
        activityMainAccessor.forceReloadChatFragment();
    }

    /**
     * Offline, no request is made: the spinner is stopped and the not-connected screen is launched
     * instead. Online, a new GetRefreshNotifsTask is started and, if showMessage is true, a reload
     * toast is shown; showMessage is unboxed, so it must not be null.
     */
    public void refreshAction(Boolean showMessage) {
        if (!Helper.isOnline(ctx)) {
            swipeRefreshLayout.setRefreshing(false);
            Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_NOTIFS_ID);
        } else {
            mGetRefreshNotifsTask = new GetRefreshNotifsTask();
            mGetRefreshNotifsTask.execute((Void) null);
            if (showMessage) {
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.reload_in_progress));
            }
        }
    }

    /**
     * Stops the spinner first so it ends even when no adapter exists. If the first load never
     * succeeded, adapterNotifs is null and initNotifs filters, counts and builds it from the new
     * rows. Otherwise applies the same type filter as initNotifs and updates the existing adapter.
     */
    private void refreshLvContent(final ArrayList<Notification> list)
    {
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (adapterNotifs == null) {
            initNotifs(list);
            return;
        }

        ArrayList<Notification> listFiltered = new ArrayList<Notification>();
        for (Notification n : list) {
            if (n.getNotificationType().getCode().equals("CHAT_ASK") || n.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT")) {
                listFiltered.add(n);
            }
        }

        manageCountNotifs(listFiltered);

        adapterNotifs.refresh(listFiltered);
    }

    /**
     * Counts notifications with status STATUS_NEW and one of the two kept type codes. The type
     * test repeats the callers' filter, so the method also gives the right count on an unfiltered
     * list. Example: two CHAT_ASK items, one of them STATUS_NEW, gives one active item, so the
     * badge is requested. With none active the activity is not called at all.
     */
    private void manageCountNotifs (ArrayList<Notification> list) {
        ArrayList<Notification> notifsActive = new ArrayList<>();
        for(Notification n :list) {
            if (n.getStatus().getName().equals("STATUS_NEW") && (n.getNotificationType().getCode().equals("CHAT_ASK") || n.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT"))) {
                notifsActive.add(n);
            }
        }

        if (notifsActive.size() > 0) {
            activityMainAccessor.badgeNotif("");
        }
    }

    /**
     * Forwards to mListener when one is set; onDetach nulls it, so after detaching this does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Represents an asynchronous call to the api getNotifications service
     */
    public class GetNotifsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread but only issues the request. getNotifications takes a
            // callback, so the list arrives later in success or failure rather than in this
            // method's return value. true means the call was handed off and false that issuing it
            // threw; no onPostExecute reads it.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<ArrayList<Notification>> cb = new RestCallback<ArrayList<Notification>>() {

                    @Override
                    public void failure(RestError re) {
                        // Show the content again on error so the loading animation does not
                        // remain; the list stays empty and the RestError message is toasted.
                        llContentNotif.setVisibility(View.VISIBLE);
                        llContentLotieAnimation.setVisibility(View.GONE);

                        String errMsg = re.getMessage();
                        mGetNotifsTask = null;
                        Helper.messageToaster(ctx, errMsg);
                    }

                    @Override
                    public void success(final ArrayList<Notification> listSearch, Response response) {
                        llContentNotif.setVisibility(View.VISIBLE);
                        llContentLotieAnimation.setVisibility(View.GONE);
                        // First successful load: the adapter is created here, and later refreshes
                        // update it.
                        initNotifs(listSearch);
                    }
                };
                apiService.getNotifications(ApiServiceProvider.getAccessTokenUser(ctx), cb);
                return true;
            } catch (RetrofitError retrofitError) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            mGetNotifsTask = null;
        }
    }

    /**
     * Represents an asynchronous call to the api getNotifications service to refresh the list
     */
    public class GetRefreshNotifsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Same request as GetNotifsTask; only the callbacks differ, updating the existing
            // adapter, or creating it when the first load failed.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<ArrayList<Notification>> cb = new RestCallback<ArrayList<Notification>>() {
                    @Override
                    public void failure(RestError re) {

                        // Stop the pull-to-refresh spinner on error as well, otherwise it keeps
                        // spinning.
                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        llContentNotif.setVisibility(View.VISIBLE);
                        llContentLotieAnimation.setVisibility(View.GONE);

                        String errMsg = re.getMessage();
                        mGetNotifsTask = null;
                        Helper.messageToaster(ctx, errMsg);
                    }

                    @Override
                    public void success(final ArrayList<Notification> list, Response response) {
                        llContentNotif.setVisibility(View.VISIBLE);
                        llContentLotieAnimation.setVisibility(View.GONE);

                        swipeRefreshLayout.setRefreshing(false);
                        refreshLvContent(list);
                    }
                };
                apiService.getNotifications(ApiServiceProvider.getAccessTokenUser(ctx), cb);
                return true;
            } catch (RetrofitError retrofitError) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            mGetNotifsTask = null;
        }
    }

}
