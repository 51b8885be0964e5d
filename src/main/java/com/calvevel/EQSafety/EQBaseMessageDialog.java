/*
 * Shows one notification, passed as the Parcelable extra "notification", as a dialog-style
 * activity and reports its received and read times to the server. onCreate binds to
 * EQNotificationService, posts the received time at once and styles the layout by message type.
 * Either button then posts the read time, and the dialog closes when the server answers that post.
 * The Details button also hands the notification to the bound service, if connected, and opens
 * EQNotificationDetailActivity. Subclasses overriding the click handlers must call super so the
 * read report and closing still happen.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.ReadReceivedNotification;
import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.Networking.EQApiResponse;
import com.calvevel.EQSafety.Networking.EQTaskCallback;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class EQBaseMessageDialog extends Activity  implements EQTaskCallback, EQOnClickMessageDialogListener{

    private int layoutResID=0;
    private View.OnClickListener clickListener=null;
    /**
     * Set by mConnection once the binding completes and null until then, so each use checks it
     * first.
     */
    EQNotificationService service;
    Activity activityClass = null;
    /**
     * Notification from the launching intent; null when the extra is absent, which makes the
     * activity finish during onCreate.
     */
    private EQNotification eqNotification = null;
    private int id_2 = 0;
    private Button btnCancel;
    private Button btnDismiss;
    private TextView txtTitle;
    private TextView txtMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_base_message_dialog);
        // Binding is asynchronous: service stays null until mConnection receives the binder, so an
        // early click may find it unset.
        bindService(new Intent(this, EQNotificationService.class), mConnection, Context.BIND_AUTO_CREATE);
        try {
            eqNotification = getIntent().getParcelableExtra("notification");
            // Posts the received time right away; a null notification takes the closing path
            // inside this call instead.
            updateUserNotification(true);
        }catch(Exception e){
            Log.e("EQBaseMessageDialog", "onCreate", e);
        }


        // Styling is skipped when no notification arrived, since the activity is already
        // finishing.
        if(eqNotification != null)
            setMessageUIElements(eqNotification);
    }

    public EQNotification getEQNotification(){
        return eqNotification;
    }


    @Override
    @CallSuper
    public void onCancelClick(View v) {

        // Without a live connection the service step is skipped, but the detail screen below still
        // opens.
        if(service != null)
            service.showNotificationDetail(eqNotification);
        // Posts the read time; this dialog finishes only when that post is answered, while the
        // detail activity opens at once.
        updateUserNotification(false);
        Intent intent
                = new Intent(this, EQNotificationDetailActivity.class);
        // The detail screen receives the message id as text and the message type as sent.
        intent.putExtra("messageId", eqNotification.getMessageId().toString());
        intent.putExtra("messageType", getEQNotification().getMessageType());

        startActivity(intent);

    }

    @Override
    @CallSuper
    public void onOkClick(View v) {
        // Dismiss only posts the read time; the dialog stays open until onResponse finishes it,
        // and stays open if the request fails.
        updateUserNotification(false);
    }


    /**
     * Builds a ReadReceivedNotification holding the current Unix time in whole seconds, as a
     * string, in either the received or the read field, and posts it with a background call. For
     * example 1234567 ms since the epoch gives "1234". The received report (true) only logs its
     * outcome; the read report (false) finishes the activity on any server response, whatever its
     * status, but not on a network failure.
     */
    public void updateUserNotification(boolean isReadReceived){
        if(eqNotification != null) {
            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            ReadReceivedNotification readReceivedNotification = new ReadReceivedNotification();
            if(isReadReceived){
                readReceivedNotification.setReceivedTime(ts);
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.updateUserNotification(readReceivedNotification);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        try {
                            // The body is logged at verbose level; a failure while logging is
                            // caught so the callback never throws.
                            Log.v("EQTaskCallback", response.body(), null);
                        } catch (Exception e) {
                            Log.e("EQTaskCallback", "onSuccess", e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("EqBaseMessageDialog", "updateUserNotification", t);}
                });

            }else {
                readReceivedNotification.setReadTime(ts);
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.updateUserNotification(readReceivedNotification);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        try {
                            // A failure while logging is caught so that finish() below is still
                            // reached.
                            Log.v("EQTaskCallback", response.body(), null);
                        } catch (Exception e) {
                            Log.e("EQTaskCallback", "onSuccess", e);
                        }
                        // Closes the dialog whatever the HTTP status once the read report has been
                        // answered.
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("EQBaseMessageDialog", t.toString());
                    }
                });
            }
        }else{
            // There is nothing to report, so the dialog just closes. Finishing in onCreate skips
            // onPause, so the binding made there is released here.
            unbindService(mConnection);
            finish();
        }


    }



    /**
     * Receives the binder from the bindService call in onCreate and takes the service from it; the
     * cast requires the binder to be EQNotificationService's own EQServiceBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            EQNotificationService.EQServiceBinder b = (EQNotificationService.EQServiceBinder) binder;
            service = b.getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("EQBaseMsgDlg", "onServiceDisconnected: " + className.toString());
        }
    };



    /**
     * EQTaskCallback hooks: a success needs no action, an error closes the dialog.
     */
    public void onSuccess(EQApiResponse successResponse){
    }

    public void onError(EQApiResponse errorResponse){
        finish();
    }

    /**
     * Looks up the title, message and both button views, then styles them in two passes on the
     * lowercased message type. The first pass sets button labels for emergency, message and route;
     * parking keeps the layout's labels. The second sets subject, body and colour for all four
     * types, and only parking also tints the message body. For example "Route" lowercases to
     * "route" and gets the route colour. An unknown type leaves the layout as inflated.
     */
    public void setMessageUIElements(EQNotification eqNotification){
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnDismiss = (Button) findViewById(R.id.btnDismiss);
        switch (eqNotification.getMessageType().toLowerCase()){
            case "emergency":
                btnCancel.setText("Details");
                btnDismiss.setText("Dismiss");
                break;
            case "message":
                btnCancel.setText("Details");
                btnDismiss.setText("Dismiss");
                break;
            case "route":
                btnCancel.setText("Reoute");
                btnDismiss.setText("Dismiss");
                break;
            default:
                break;
        }



        if(eqNotification != null){
            switch (eqNotification.getMessageType().toLowerCase()){
                case "emergency":
                    txtTitle.setText(eqNotification.getSubject());
                    txtMessage.setText(eqNotification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.emergency));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.emergency));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.emergency));
                    break;

                case "message":
                    txtTitle.setText(eqNotification.getSubject());
                    txtMessage.setText(eqNotification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.message));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.message));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.message));
                    break;

                case "route":
                    txtTitle.setText(eqNotification.getSubject());
                    txtMessage.setText(eqNotification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.route));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.route));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.route));
                    break;

                case "parking":
                    txtTitle.setText(eqNotification.getSubject());
                    txtMessage.setText(eqNotification.getBody());
                    txtTitle.setBackgroundColor(getResources().getColor(R.color.parking));
                    txtMessage.setBackgroundColor(getResources().getColor(R.color.parking));
                    btnCancel.setBackgroundColor(getResources().getColor(R.color.parking));
                    btnDismiss.setBackgroundColor(getResources().getColor(R.color.parking));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Unbinds whenever the activity pauses; when updateUserNotification has already unbound,
     * unbindService throws IllegalArgumentException, which is caught here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try {
            if (mConnection != null) {
                unbindService(mConnection);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
