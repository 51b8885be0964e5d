/*
 * Fragment that lists up to the 20 newest notifications stored on the device and opens a detail
 * fragment for a tapped one. newInstance puts the container view id in the arguments, and
 * onCreateView reads it back. onActivityCreated then shows a cancelable progress dialog and loads
 * every file whose path contains "notif", sorts them newest first and shows either the list or the
 * no_notifications view. mNotificationData is shared by the load, the item click (by position) and
 * getNotificationDetailById (by message id), so those two only see what the last load kept. The
 * EQTaskCallback methods have empty bodies.
 */
package com.calvevel.EQSafety;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Networking.EQApiResponse;
import com.calvevel.EQSafety.Networking.EQTaskCallback;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EQNotificationListFragment extends ListFragment implements EQTaskCallback, AdapterView.OnItemClickListener {
    ArrayList<EQNotification> mNotificationData;
    private ProgressDialog progressDialog;
    /**
     * Name of the private SharedPreferences file that the load opens.
     */
    public static final String MyPREFERENCES = "MyNotification";
    SharedPreferences sharedpreferences;
    private View rootView;
    /**
     * The view whose content the detail fragment replaces, restored from the arguments in
     * onCreateView.
     */
    private int containerViewId;

    public EQNotificationListFragment() {
    }

    /**
     * Passing the id through the arguments Bundle lets it come back when the framework re-creates
     * the fragment through the empty constructor.
     */
    public static EQNotificationListFragment newInstance(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("containerViewId", containerViewId);
        EQNotificationListFragment fragment = new EQNotificationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments is null for an instance built without newInstance, and this line would then
        // throw.
        containerViewId = getArguments().getInt("containerViewId");
        rootView = inflater.inflate(
                R.layout.eq_notification_list, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EQUtils.hideKeyboard(getActivity());
        // The arguments set the dialog as indeterminate and cancelable, so Back can close it even
        // while loading.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading Notifications....", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });
        // The load uses rootView and the list view, so it runs only after onCreateView has
        // returned.
        getAllNotificationByDeviceId();
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mNotificationData directly, because the adapter was built from that
        // same list.
        EQNotification notification = mNotificationData.get(position);
        EQNotificationDetailFragment fr = EQNotificationDetailFragment.newInstance(notification);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The tag is the one getNotificationDetailById looks up, so it must stay the same in both
        // places.
        fragmentTransaction.replace(containerViewId, fr,"EQNotificationDetailFragment");
        // Adding the transaction to the back stack makes Back pop the detail and show the list
        // again.
        fragmentTransaction.addToBackStack("EQNotificationDetailFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onSuccess(EQApiResponse successResponse) {
    }

    @Override
    public void onError(EQApiResponse errorResponse) {
    }

    private void getAllNotificationByDeviceId() {
        try {
            // Notifications are stored as files in the app's files directory
            File eqDir = getActivity().getApplicationContext().getFilesDir();
            // The list is reset on every load, so reloading replaces the entries instead of
            // appending duplicates.
            mNotificationData = new ArrayList<EQNotification>();
            ArrayList<EQNotification> data = new ArrayList<EQNotification>();
            // listFiles returns null if the directory cannot be read. The loop then throws and the
            // catch below logs it and closes the progress dialog.
            for (File file : eqDir.listFiles()) {
                // The test is on the full path string and only needs "notif" somewhere, which is
                // looser than the activity's "notif_" name prefix.
                if(file.toString().contains("notif")) {
                    // Each file's whole UTF-8 text is parsed. A file that fails to parse ends the
                    // loop in the catch, and then no adapter is set for any file.
                    EQNotification eqNotif = new EQNotification(Files.toString(file, Charsets.UTF_8));
                    data.add(eqNotif);
                }
            }
            // The comparator sorts descending by server_ts, newest first, so the 20 kept below are
            // the latest ones.
            Collections.sort(data, new CustomComparator());

            sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,
                    Context.MODE_PRIVATE);
            TextView no_notifications = (TextView) rootView.findViewById(R.id.no_notifications);
            if(data.size() != 0)
            {
                no_notifications.setVisibility(View.GONE);
                // Only indices below 20 are copied. With 25 files, entries 0 to 19 are kept and 20
                // to 24 are skipped.
                for(int i = 0; i<data.size(); i++){
                    int notificationsToShow = 20;
                    if(i<notificationsToShow){
                        mNotificationData.add(data.get(i));
                    }
                }

                // The adapter holds the mNotificationData list itself, which the item click also
                // indexes.
                EQNotificationListAdapter adaptor = new EQNotificationListAdapter(getActivity(), mNotificationData);
                setListAdapter(adaptor);
                progressDialog.dismiss();
            }
            else
            {
                // When the list is empty no adapter is set, and the list view keeps whatever it
                // had before.
                no_notifications.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        }
        catch (Exception ex)
        {
            Log.e("Service", "getAllNotificationByDeviceId", ex);
            progressDialog.dismiss();
        }
    }

    /**
     * Searches the loaded list for the given message id. For each match it reuses the detail
     * fragment found by tag, or builds a new one, then fills it with populateData and closes the
     * progress dialog. With no match nothing is called.
     */
    public void getNotificationDetailById(String notificationId, String messageType) {
        try {
            // This searches only the at most 20 kept entries. Before the first load the list is
            // null, and the loop throws into the catch.
            for(EQNotification notification : mNotificationData){
                if(notification.getMessageId().equals(notificationId)){
                    FragmentManager fm = getFragmentManager();
                    EQNotificationDetailFragment fragment = (EQNotificationDetailFragment)fm.findFragmentByTag("EQNotificationDetailFragment");
                    if(fragment==null)
                        fragment = EQNotificationDetailFragment.newInstance(notification);
                    fragment.populateData(notification);
                    progressDialog.dismiss();
                }
            }
        }
        catch (Exception ex)
        {
            try {
                Log.e("EQNotifListFragment", "onSuccess NOTIFICATION_DETAIL_BY_ID", ex);
            }
            catch (Exception e1)
            {
                Log.e("Service", "getNotificationDetailById", e1);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Descending by server_ts, newest first. It uses comparisons rather than subtracting longs, so
     * large gaps cannot overflow.
     */
    public static class CustomComparator implements Comparator<EQNotification> {
        /**
         * Example: server_ts 100 for o1 and 200 for o2 gives 1, so the 200 entry sorts ahead of
         * the 100 one.
         */
        public int compare(EQNotification o1, EQNotification o2) {
            return o1.getServer_ts() == o2.getServer_ts() ? 0 : (
                    o1.getServer_ts() < o2.getServer_ts() ? 1 : -1
            );
        }
    }
}
