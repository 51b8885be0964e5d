/*
 * Turns a list of EQNotification into rows of eq_notification_list_item, showing subject, body,
 * message id, type, a formatted posting time and an icon for the type. Count and items read
 * straight from the list passed to the constructor, which is kept by reference, so later changes
 * to that list show up once the view refreshes. A new row is inflated on every getView call. Any
 * failure while filling a row is logged, and the partly filled row is still returned.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EQNotificationListAdapter extends BaseAdapter {
    /**
     * The field is static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    Context context;
    ArrayList<EQNotification> listData;

    public EQNotificationListAdapter(Activity mainActivity, ArrayList<EQNotification> data) {
        listData = data;
        context = mainActivity;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order, not the notification's message
        // id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated every time, so the Holder only groups
        // the lookups for this one call.
        Holder holder = new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.eq_notification_list_item, null);
        try {
            holder.txtHeadline = (TextView) rowView.findViewById(R.id.txtHeadLine);
            holder.txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
            holder.txtNotificationId = (TextView) rowView.findViewById(R.id.txtNotificationId);
            holder.txtMessageType = (TextView) rowView.findViewById(R.id.txtMessageType);
            holder.txtPostedOn =  (TextView)rowView.findViewById(R.id.txtPostedOn);
            holder.imgMessageType = (ImageView) rowView.findViewById(R.id.imgMessageType);
            // imgReadNotification is looked up here but not given an image in this method.
            holder.imgReadNotification = (ImageView)rowView.findViewById(R.id.imgReadNotification);
            holder.txtHeadline.setText(listData.get(position).getSubject());
            holder.txtDescription.setText(listData.get(position).getBody());
            holder.txtNotificationId.setText(listData.get(position).getMessageId());
            holder.txtMessageType.setText(listData.get(position).getMessageType());
            // server_ts holds seconds since the epoch, and Date needs milliseconds. For example,
            // 1,500,000,000 s becomes 1,500,000,000,000 ms.
            long unixSeconds = listData.get(position).getServer_ts();
            long milis = unixSeconds * 1000L;
            // format of the date
            Date date = new Date(milis);
            // The pattern uses a 12-hour clock with an AM/PM marker. Locale.US keeps month names
            // and the marker in English on every device, and SimpleDateFormat applies the device's
            // default time zone.
            SimpleDateFormat jdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            String java_date = jdf.format(date);
            holder.txtPostedOn.setText(java_date);
            // Pick the icon for the message type: emergency or message
            String messageType = listData.get(position).getMessageType().toLowerCase();
            // The type is already lowercased, so equalsIgnoreCase changes nothing here. A type
            // matching neither "emergency" nor "message" keeps whatever image the item layout
            // sets.
            if (messageType.equalsIgnoreCase("emergency"))
                holder.imgMessageType.setImageResource(R.drawable.emergency);
            if (messageType.equalsIgnoreCase("message"))
                holder.imgMessageType.setImageResource(R.drawable.message);
        }
        catch (Exception ex)
        {
            // A missing view or a null subject or type lands here, and the row is returned as
            // filled so far.
            Log.e("Service", "getAllNotificationByDeviceId", ex);
        }
        return rowView;
    }

    /**
     * Plain container for one row's view references. It holds no state between getView calls.
     */
    public class Holder {
        TextView txtHeadline;
        TextView txtDescription;
        TextView txtNotificationId;
        TextView txtMessageType;
        TextView txtPostedOn;
        ImageView imgMessageType;
        ImageView imgReadNotification;
    }


}
