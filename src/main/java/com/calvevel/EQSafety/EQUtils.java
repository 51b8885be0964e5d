/*
 * Collects static helpers that keep no state: hiding the keyboard, testing text, decoding Base64
 * images, scaling bitmaps, parsing JSON with Gson and posting the turn-warning notification. Apart
 * from the Gson parse, each helper returns early on null or unusable input rather than throwing.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;

/**
 * Small helpers shared by the screens.
 */
public class EQUtils {

    private static final String LOGTAG = EQUtils.class.getSimpleName();
    /**
     * Creating the channel again with this id on each post is harmless; Android keeps the existing
     * channel.
     */
    public static final String WARNING_CHANNEL_ID = "eq_turn_warning";
    // One id for every turn warning, so a new warning replaces the previous one.
    public static final int WARNING_NOTIFICATION_ID = 1001;

    /**
     * Hides the soft keyboard from whichever view has the focus; nothing happens without an
     * activity or a focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flags 0 ask for no special hide behaviour.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * True for a string with at least one character other than white space.
     */
    public static boolean isNotEmpty(String value) {
        // Example: "  " gives false and " a " gives true.
        return value != null && value.trim().length() > 0;
    }

    /**
     * Null when the text is not Base64 or not an image.
     */
    public static Bitmap base64ToBitMap(String base64) {
        try {
            // Base64.DEFAULT also accepts line breaks; bad input throws IllegalArgumentException,
            // caught below, while valid Base64 that is not an image makes decodeByteArray return
            // null.
            byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (IllegalArgumentException e) {
            Log.w(LOGTAG, "base64ToBitMap: not Base64", e);
            return null;
        }
    }

    /**
     * Scales so that the longer side is maxSize pixels, keeping the aspect ratio. A null bitmap
     * stays null.
     */
    public static Bitmap createScaledBitMap(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A zero side would make the ratio below infinite.
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        // Example: 400x200 with maxSize 100 gives min(0.25, 0.5) = 0.25 and a 100x50 result; an
        // image smaller than maxSize is enlarged the same way.
        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        // At least one pixel per side: 1000x1 at maxSize 100 would otherwise round its height from
        // 0.1 to 0.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Object getObjectFromJson(String json, Class<?> type) {
        // A new Gson on every call; the caller casts the result to type.
        return new Gson().fromJson(json, type);
    }

    /**
     * Posts a system notification that the next turn is distance away. Returns false when the
     * notification could not be posted (no manager, notifications switched off or not allowed),
     * so the caller can try again later.
     */
    public static boolean addingWarningNotification(String distance, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; IMPORTANCE_HIGH lets the warning show as a heads-up.
            NotificationChannel channel = new NotificationChannel(WARNING_CHANNEL_ID, "Turn warnings", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        // areNotificationsEnabled exists from API 24, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) {
            Log.w(LOGTAG, "notifications are disabled, turn warning not posted");
            return false;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, WARNING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setContentTitle("Turn ahead")
                .setContentText("Next turn in " + distance)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);
        try {
            // The post may be refused with a SecurityException, which is caught and reported as
            // false.
            manager.notify(WARNING_NOTIFICATION_ID, builder.build());
            return true;
        } catch (SecurityException e) {
            Log.w(LOGTAG, "turn warning not allowed", e);
            return false;
        }
    }
}
