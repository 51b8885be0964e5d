/*
 * Inflates the app-link notification layout and attaches click listeners to its accept and reject
 * buttons.
 */
package com.calvevel.EQSafety;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class EQFriendAppLinkNotificationFragment extends Fragment{
    public EQFriendAppLinkNotificationFragment()
    {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.eq_friend_app_link_notification_fragment, container, false);
        // The ids accept_button and reject_button must exist in this layout. If they are missing,
        // the lookup returns null and setting the listener fails.
        Button requestAcceptButton = (Button)rootView.findViewById(R.id.accept_button);
        requestAcceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });

        Button requestRejectButton = (Button)rootView.findViewById(R.id.reject_button);
        requestRejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });

        return rootView;
    }

}
