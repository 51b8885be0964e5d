/*
 * A screen for sharing location with one friend, showing one of three panels: create a link,
 * confirm a request, or currently sharing. onCreateView picks the panel from the sharing flag and
 * friend_id. Accepting sends a register message through the location service and an "accept"
 * notification, then shows the sharing panel. Cancelling or stopping sends a notification, clears
 * friend_id and sharing, and returns to the link panel. The services and friend id come in through
 * setters, and rootView must be inflated before any show method runs.
 */
package com.calvevel.EQSafety;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.json.JSONException;
import org.json.JSONObject;

public class EQFindMyFriendFragment extends Fragment {

    /**
     * Set through setLocationService. acceptRequest and stopSharing call it directly, so it must
     * be set before the accept or stop buttons are tapped.
     */
    EQLocationService locationService = null;
    EQNotificationService notificationService = null;
    private ProgressDialog progressDialogLinkGeneration;
    /**
     * Holds the friend whose request is pending or whose location is being shared. When it is null
     * and sharing is false, onCreateView shows the link panel.
     */
    String friend_id = null;
    /**
     * Becomes true only in acceptRequest. cancelRequest and stopSharing set it back to false.
     */
    Boolean sharing = false;
    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.eq_find_my_friend_fragment, container, false);

        // Sharing is checked first, so a fragment with both a friend id and sharing set shows the
        // sharing panel, not the confirm panel.
        if (sharing) {
            showSharingLayout();
        } else if (friend_id != null) {
            showconfirmLayout();
        } else {
            showAppLinkLayout();
        }
        return rootView;
    }

    public void setLocationService(EQLocationService locatioService) {
        this.locationService = locatioService;
    }

    public void setNotificationService(EQNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setFriendId(String f_id) {
        this.friend_id = f_id;
    }

    /**
     * Builds {"register":"true","DeviceId":<id>,"FriendId":<id>}. If put throws JSONException, the
     * notification, flag change and panel switch are all skipped.
     */
    private void acceptRequest(String friend_id) {
        try {
            // ANDROID_ID identifies this device to the friend. getActivity() must be non-null, so
            // the fragment has to be attached.
            String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject register_message = new JSONObject();
            register_message.put("register", "true");
            register_message.put("DeviceId", deviceId);
            register_message.put("FriendId", friend_id);
            locationService.sendFMFMessage(register_message);

            notificationService.sendFMFNotification(friend_id, "accept");

            // Set before the panel switch so that a later onCreateView on this instance picks the
            // sharing panel again.
            sharing = true;
            showSharingLayout();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike accept and stop, nothing goes to the location service. Only the friend is notified,
     * then local state is reset.
     */
    private void cancelRequest(String friend_id) {

        notificationService.sendFMFNotification(friend_id, "cancel");

        this.friend_id = null;
        sharing = false;
        showAppLinkLayout();
    }

    /**
     * Works like acceptRequest but uses the "stop" key. friend_id and sharing are reset only if
     * the JSON message was built without an exception.
     */
    private void stopSharing(String friend_id) {
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject unregister_message = new JSONObject();
            unregister_message.put("stop", "true");
            unregister_message.put("DeviceId", deviceId);
            unregister_message.put("FriendId", friend_id);
            locationService.sendFMFMessage(unregister_message);

            notificationService.sendFMFNotification(friend_id, "stop");

            this.friend_id = null;
            sharing = false;
            showAppLinkLayout();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each show method makes exactly one of the three panels VISIBLE and hides the other two with
     * GONE.
     */
    private void showconfirmLayout() {
        View appLinkLayout = rootView.findViewById(R.id.create_app_link_layout);
        View confirmOperationLayout = rootView.findViewById(R.id.share_location_msg_layout);
        View sharingLayout = rootView.findViewById(R.id.currently_sharing_msg_layout);

        appLinkLayout.setVisibility(View.GONE);
        sharingLayout.setVisibility(View.GONE);
        confirmOperationLayout.setVisibility(View.VISIBLE);

        Button cancelButton = (Button) rootView.findViewById(R.id.msg_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the friend_id field at click time, not at the time the listener was
                // attached.
                cancelRequest(friend_id);
            }
        });

        Button acceptButton = (Button) rootView.findViewById(R.id.msg_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRequest(friend_id);
            }
        });

    }

    /**
     * Switches panels and wires the generate button only when the stored setting is ALWAYS.
     * Otherwise it shows a toast and leaves the panel visibility as it was.
     */
    public void showAppLinkLayout() {

        EQLocationService.ShareMyLocation current_setting = EQSettings.getInstance().getShareMyLocation();
        if (current_setting != null && (current_setting == EQLocationService.ShareMyLocation.ALWAYS)) {

            View appLinkLayout = rootView.findViewById(R.id.create_app_link_layout);
            View confirmOperationLayout = rootView.findViewById(R.id.share_location_msg_layout);
            View sharingLayout = rootView.findViewById(R.id.currently_sharing_msg_layout);

            appLinkLayout.setVisibility(View.VISIBLE);
            confirmOperationLayout.setVisibility(View.GONE);
            sharingLayout.setVisibility(View.GONE);

            Button appLinkGenerateButton = (Button) rootView.findViewById(R.id.app_link_generate_button);
            appLinkGenerateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String base = "http://fmf.app.example";
                    String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    // The device id goes in as a query parameter, so id abc123 yields base +
                    // "/?deviceId=abc123".
                    String appLink = base + "/?deviceId=" + deviceId;
                    generateFirebaseDynamicLink(appLink);

                }
            });
        } else {
            Toast toast = Toast.makeText(getActivity(), "Please, open setting menu and check your location sharing status", Toast.LENGTH_SHORT);
            if (toast != null)
                toast.show();

        }
    }

    /**
     * buildDynamicLink assembles the long link locally, with no network round trip. The progress
     * dialog opened at the start is therefore dismissed at the end of this same call. The link is
     * then handed to an ACTION_SEND text/plain chooser.
     */
    private void generateFirebaseDynamicLink(String appLink) {

        // The dialog is indeterminate and cannot be cancelled by the user, because the cancelable
        // argument is false.
        progressDialogLinkGeneration = ProgressDialog.show(getActivity(), "", "Link generation in progress ....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialogLinkGeneration.dismiss();
            }
        });

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(appLink))
                .setDomainUriPrefix("https://share.app.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.calvevel.EQSafety")
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.calvevel.EQSafety"))
                                .setMinimumVersion(23)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.calvevel.ios.illinois")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .setMinimumVersion("1.0.3")
                                .setFallbackUrl(Uri.parse("https://itunes.apple.com/us/app/example-app/idYOUR_APP_STORE_ID?mt=8"))
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(deviceId)
                                .build())
                .buildDynamicLink();

        Uri dynamicLinkUri = dynamicLink.getUri();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUri.toString());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        if (progressDialogLinkGeneration != null)
            progressDialogLinkGeneration.dismiss();

    }

    /**
     * The stop button reads friend_id when it is clicked, so it stops whichever friend is current
     * at that moment.
     */
    private void showSharingLayout() {

        View appLinkLayout = rootView.findViewById(R.id.create_app_link_layout);
        View confirmOperationLayout = rootView.findViewById(R.id.share_location_msg_layout);
        View sharingLayout = rootView.findViewById(R.id.currently_sharing_msg_layout);

        appLinkLayout.setVisibility(View.GONE);
        confirmOperationLayout.setVisibility(View.GONE);
        sharingLayout.setVisibility(View.VISIBLE);

        Button stopButton = (Button) rootView.findViewById(R.id.msg_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSharing(friend_id);
            }
        });

    }

}
