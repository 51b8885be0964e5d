package com.calvevel.EQSafety;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResInflateTmpTest {
    ContextThemeWrapper ctx(int theme) { return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme); }
    void check(int layout, Object[][] ids) {
        System.out.println("L " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(layout));
        View v = LayoutInflater.from(ctx(R.style.AppTheme)).inflate(layout, new FrameLayout(ctx(R.style.AppTheme)), false);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 480, 800);
        for (Object[] p : ids) {
            View f = v.findViewById((Integer) p[0]);
            assertNotNull(RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) p[0]), f);
            assertTrue(f.getClass() + " " + p[1], ((Class<?>) p[1]).isInstance(f));
        }
    }
    @Test public void all() throws Exception {
        check(R.layout.activity_main, new Object[][]{{R.id.nav_event_image, ImageView.class}, {R.id.container_main, FrameLayout.class}});
        check(R.layout.activity_eqnotification_detail, new Object[][]{{R.id.container_body, View.class}});
        check(R.layout.activity_eqnotification_list, new Object[][]{{android.R.id.list, ListView.class}});
        check(R.layout.eq_base_message_dialog, new Object[][]{{R.id.txtTitle, TextView.class}, {R.id.txtMessage, TextView.class}, {R.id.btnCancel, Button.class}, {R.id.btnDismiss, Button.class}});
        check(R.layout.eq_message_dialog, new Object[][]{{R.id.txtTitle, TextView.class}, {R.id.txtMessage, TextView.class}, {R.id.btnCancel, Button.class}, {R.id.btnDismiss, Button.class}});
        check(R.layout.eq_capacity_annotation, new Object[][]{{R.id.capacity, TextView.class}});
        check(R.layout.eq_custom_map_overlays, new Object[][]{{R.id.ImageViewOverlays, ImageView.class}});
        check(R.layout.eq_customoverlay_layout, new Object[][]{{R.id.imgPoiSearch, ImageView.class}, {R.id.txtName, TextView.class}, {R.id.checkboxData, CheckBox.class}});
        check(R.layout.eq_find_my_friend_fragment, new Object[][]{{R.id.create_app_link_layout, View.class}, {R.id.share_location_msg_layout, View.class}, {R.id.currently_sharing_msg_layout, View.class}, {R.id.msg_cancel_button, Button.class}, {R.id.msg_accept_button, Button.class}, {R.id.app_link_generate_button, Button.class}, {R.id.msg_stop_button, Button.class}});
        check(R.layout.eq_friend_app_link_notification_fragment, new Object[][]{{R.id.accept_button, Button.class}, {R.id.reject_button, Button.class}});
        check(R.layout.eq_maps_fragment, new Object[][]{{R.id.map_surface_holder, com.skobbler.ngx.map.SKMapViewHolder.class}, {R.id.navigationTop, RelativeLayout.class}, {R.id.navigationBottom, LinearLayout.class}, {R.id.infoBar, RelativeLayout.class},
            {R.id.textDirectionText, TextView.class}, {R.id.textDirectionDigit, TextView.class}, {R.id.imgNavigationDirection, ImageView.class}, {R.id.txtTimeRemaining, TextView.class}, {R.id.txtDistanceRemaining, TextView.class}, {R.id.txtArrivalTime, TextView.class},
            {R.id.btnOverlay, ImageButton.class}, {R.id.navigationCancel, ImageView.class}, {R.id.btnLocation, ImageButton.class}, {R.id.imgPoiSearch, ImageView.class}, {R.id.searchField, EditText.class}, {R.id.poiName, TextView.class},
            {R.id.driveButton, TextView.class}, {R.id.walkButton, TextView.class}, {R.id.directRouteButton, TextView.class}, {R.id.bestParkingButton, TextView.class}, {R.id.navigationStart, ImageView.class}, {R.id.drivingOptions, LinearLayout.class}});
        check(R.layout.eq_notification_detail_fragment, new Object[][]{{R.id.txtTitle, TextView.class}, {R.id.txtDescription, TextView.class}, {R.id.txtPostedOn, TextView.class}, {R.id.imgNotificationImage, ImageView.class}, {R.id.navigationLayout, LinearLayout.class}, {R.id.googleMap_container, LinearLayout.class}, {R.id.nav_to_safety_button, Button.class}});
        check(R.layout.eq_notification_list, new Object[][]{{android.R.id.list, ListView.class}, {R.id.no_notifications, TextView.class}});
        check(R.layout.eq_notification_list_item, new Object[][]{{R.id.txtHeadLine, TextView.class}, {R.id.txtDescription, TextView.class}, {R.id.txtNotificationId, TextView.class}, {R.id.txtMessageType, TextView.class}, {R.id.txtPostedOn, TextView.class}, {R.id.imgMessageType, ImageView.class}, {R.id.imgReadNotification, ImageView.class}});
        check(R.layout.eq_overlay_layout, new Object[][]{{R.id.listviewData, ListView.class}, {R.id.mbtnOk, Button.class}, {R.id.mbtnCancel, Button.class}, {R.id.loadingMapLayers, View.class}, {R.id.linearButtonlayout, View.class}});
        check(R.layout.eq_poi_eta_time, new Object[][]{{R.id.etaText, TextView.class}});
        check(R.layout.eq_poi_search, new Object[][]{{R.id.mName, TextView.class}, {R.id.mDescription, TextView.class}, {R.id.mImage, ImageView.class}});
        check(R.layout.eq_schedule_list_fragment, new Object[][]{{R.id.schedule_swipe_container, android.support.v4.widget.SwipeRefreshLayout.class}, {android.R.id.list, ListView.class}});
        check(R.layout.eq_schedule_list_item, new Object[][]{{R.id.txtDescription, TextView.class}, {R.id.txtTitle, TextView.class}, {R.id.date, TextView.class}, {R.id.fromTime, TextView.class}, {R.id.toText, TextView.class}, {R.id.ToTime, TextView.class}, {R.id.imgIcon, ImageView.class}});
        check(R.layout.eq_searchdata, new Object[][]{{R.id.listViewSearch, ListView.class}, {R.id.eqListViewSearch, ListView.class}});
        check(R.layout.eq_searchtext, new Object[][]{{R.id.result, TextView.class}});
        check(R.layout.eq_setting_fragment, new Object[][]{{R.id.btnShareMyLocation, Button.class}, {R.id.btnSendLogs, Button.class}});
        check(R.layout.events_fragment, new Object[][]{{R.id.event_swipe_container, android.support.v4.widget.SwipeRefreshLayout.class}, {R.id.powered_by_eq, ImageView.class}, {R.id.txtEventTitle, TextView.class}, {R.id.txtEventInfo, TextView.class}, {R.id.txtEventDate, TextView.class}, {R.id.txtEventParking, TextView.class}, {R.id.txtEventLocation, TextView.class}, {R.id.imgEventImage, ImageView.class}});
        Application a = RuntimeEnvironment.getApplication();
        int[] ds = {R.drawable.destination, R.drawable.emergency, R.drawable.message, R.drawable.ic_small_icon, R.drawable.left, R.drawable.right, R.drawable.sharp_left, R.drawable.sharp_right, R.drawable.slight_left, R.drawable.slight_right, R.drawable.straight, R.drawable.selected, R.drawable.unselected};
        for (int d : ds) { assertNotNull(BitmapFactory.decodeResource(a.getResources(), d)); assertNotNull(a.getDrawable(d)); }
        System.out.println("colors " + Integer.toHexString(a.getColor(R.color.emergency)) + " " + Integer.toHexString(a.getColor(R.color.parking)));
        System.out.println("nav " + java.util.Arrays.toString(a.getResources().getStringArray(R.array.nav_items)) + " " + a.getString(R.string.config_server_url) + " " + a.getString(R.string.rerouting) + " " + a.getString(R.string.app_name));
        // dialog theme on plain activity context
        LayoutInflater.from(ctx(R.style.AppTheme_Dialog)).inflate(R.layout.eq_base_message_dialog, null);
        TextView walk = (TextView) LayoutInflater.from(ctx(R.style.AppTheme)).inflate(R.layout.eq_maps_fragment, null).findViewById(R.id.driveButton);
        assertEquals(android.graphics.Color.parseColor("#ffffff"), walk.getCurrentTextColor());
        System.out.println("RESOK");
    }
}
