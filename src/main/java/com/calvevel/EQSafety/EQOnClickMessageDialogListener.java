/*
 * Callback pair for a message dialog's OK and Cancel buttons, each given the clicked View.
 */
package com.calvevel.EQSafety;

import android.view.View;

public interface EQOnClickMessageDialogListener {
    void onOkClick(View v);
    void onCancelClick(View v);

}
