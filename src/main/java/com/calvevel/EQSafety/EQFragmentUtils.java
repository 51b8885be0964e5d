package com.calvevel.EQSafety;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class EQFragmentUtils {
    /**
     * The {@code fragment} replaces the content of the container view with id {@code containerViewId}
     * and the transaction is added to the back stack. The operation is performed by the {@code fragmentManager}.
     * @param fragmentManager
     * @param fragmentName
     * @param containerViewId
     * @param fragment
     */
    public static void addFragmentToActivity (FragmentManager fragmentManager,String fragmentName,
                                              int containerViewId, Fragment fragment) {
        // Replaces whatever is in the container and tags the fragment with fragmentName.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment,fragmentName);
        // Back navigation pops this entry and restores the previous content.
        fragmentTransaction.addToBackStack(fragmentName);
        // This does not throw if called after the activity saved its state, but the transaction
        // can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
