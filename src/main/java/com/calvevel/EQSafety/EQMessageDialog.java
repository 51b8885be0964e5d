/*
 * Message dialog that sets its layout and fills its UI from the notification when one is present.
 * It finishes itself when a request reports success.
 */
package com.calvevel.EQSafety;

import android.os.Bundle;

import com.calvevel.EQSafety.Networking.EQApiResponse;

public class EQMessageDialog extends EQBaseMessageDialog {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eq_message_dialog);
        if (getEQNotification() != null)
            setMessageUIElements(getEQNotification());
    }

    @Override
    public void onSuccess(EQApiResponse successResponse) {
        // Close the dialog once the request succeeded.
        this.finish();
    }
}
