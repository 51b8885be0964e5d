/*
 * A dialog that sends a local broadcast with the FocusChanged action whenever it gains window
 * focus. Listeners in the same process can then react; losing focus sends nothing.
 */
package com.calvevel.EQSafety;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class EQMapLayerDialog extends Dialog {

    protected EQMapLayerDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        Log.d("EQMapLayerDialog", "onAttachedToWindow()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus has moved to this dialog, let local listeners know.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
            Intent i = new Intent(Broadcasts.FocusChanged);
            lbm.sendBroadcast(i);
        }
    }

    static class Broadcasts {
        /**
         * This is the action string that local receivers must register for.
         */
        static String FocusChanged = "com.calvevel.android.dialogs.maplayers.focus";
    }
}
