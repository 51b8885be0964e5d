package com.calvevel.EQSafety.Networking;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class EQSignalIdentifier extends PhoneStateListener {

    int singnalStrengthFinal = 0;
    TelephonyManager TelephonManager ;

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        // getGsmSignalStrength reports ASU. For example, ASU 31 gives 2*31-113 = -51 dBm, and ASU
        // 10 gives -93 dBm. ASU 99 means unknown and keeps the last strength.
        int asu = signalStrength.getGsmSignalStrength();
        if (asu != 99)
            singnalStrengthFinal = (2 * asu) - 113;// -> dBm
    }
}
