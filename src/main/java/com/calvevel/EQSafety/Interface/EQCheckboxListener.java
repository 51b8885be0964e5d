/*
 * Callback that reports a checkbox's new state together with the key that identifies it.
 */
package com.calvevel.EQSafety.Interface;

public interface EQCheckboxListener {
    void setCheckedValue(boolean isChecked, String key);
}
