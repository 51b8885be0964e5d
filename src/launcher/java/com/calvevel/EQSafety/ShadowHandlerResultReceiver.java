/*
 * Replaces ResultReceiver.send inside the sandbox. It reads the receiver's mHandler field and,
 * when one is set, posts onReceiveResult to that handler; otherwise it calls onReceiveResult right
 * away on the sending thread. When the handler is on the main thread, the result runs only when
 * EQHost.runMainLooper idles the looper.
 */
package com.calvevel.EQSafety;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's ResultReceiver.send as Android does it: a receiver made with a Handler gets the result
 * on that handler's thread. Robolectric's own shadow calls it on the sender's thread, which for the
 * services' socket and route-monitor threads is not the main thread.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // mHandler is the Handler the receiver was constructed with; it is null for a receiver
        // built without one.
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null)
            handler.post(receive);
        else
            receive.run();
    }
}
