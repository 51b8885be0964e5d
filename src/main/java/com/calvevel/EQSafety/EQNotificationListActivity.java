/*
 * Lists the notifications saved on the device and opens the detail screen when one is tapped.
 * Loading reads every file whose name starts with "notif_" from the app's files directory, parses
 * each into an EQNotification, sorts them with EQNotificationListFragment.CustomComparator (newest
 * server_ts first) and hands them to EQNotificationListAdapter. A progress dialog is shown before
 * each load, and the load closes it on every path. onResume runs the same load again when
 * EQNotificationDetailActivity.flag is 1. Because onResume also runs after onCreate, a flag of 1
 * at start-up means the list loads twice.
 */
package com.calvevel.EQSafety;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.UserNotification;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EQNotificationListActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private ProgressDialog progressDialog;
    EQNotificationService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqnotification_list);
        // The dialog has to exist before the load runs, because getAllNotificationByDeviceId
        // dismisses it unconditionally.
        progressDialog = ProgressDialog.show(this, "", "Loading Notification History...");
        getAllNotificationByDeviceId();
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter writes the message id and type into these row TextViews, so the tapped row's
        // own text is what gets passed on, not an entry in a kept list.
        TextView txtNotificationId = (TextView)view.findViewById(R.id.txtNotificationId);
        TextView txtMessageType = (TextView)view.findViewById(R.id.txtMessageType);
        String notificationId = txtNotificationId.getText().toString();
        String messageType = txtMessageType.getText().toString();
        Intent intent = new Intent(EQNotificationListActivity.this, EQNotificationDetailActivity.class);
        intent.putExtra("messageId", notificationId);
        intent.putExtra("messageType", messageType);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // flag is a static field on the detail activity, and only the value 1 triggers a reload.
        if (EQNotificationDetailActivity.flag==1) {
            progressDialog = ProgressDialog.show(this, "", "Loading Notification History...");
            getAllNotificationByDeviceId();
            getListView().setOnItemClickListener(this);
        }
    }

    private void getAllNotificationByDeviceId() {
        try {
            // Stored notifications are the notif_<messageId> files in the app's files directory
            ArrayList<EQNotification> data = new ArrayList<EQNotification>();
            // listFiles returns null for an unreadable directory. The loop then throws, the catch
            // logs it, and no adapter is set.
            for (File file : getFilesDir().listFiles()) {
                if (file.getName().startsWith("notif_"))
                    data.add(new EQNotification(Files.toString(file, Charsets.UTF_8)));
            }
            // This is the fragment's EQNotification comparator, not the UserNotification one
            // declared below.
            Collections.sort(data, new EQNotificationListFragment.CustomComparator());
            setListAdapter(new EQNotificationListAdapter(this, data));
        } catch (Exception ex) {
            Log.e("Service", "getAllNotificationByDeviceId", ex);
        }
        // The dismiss sits outside the try, so it also runs after a logged failure.
        progressDialog.dismiss();
    }

    /**
     * Orders UserNotification by getPostedOn, newest first, because o2 is compared to o1. It
     * returns 0 whenever o1 has no posted date.
     */
    public class CustomComparator implements Comparator<UserNotification> {
        public int compare(UserNotification o1, UserNotification o2) {
            if(o1.getPostedOn()!=null)
            return o2.getPostedOn().compareTo(o1.getPostedOn());
            return 0;
        }
    }
}
