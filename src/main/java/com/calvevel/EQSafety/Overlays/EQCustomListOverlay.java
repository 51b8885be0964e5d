package com.calvevel.EQSafety.Overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.EQSafety.Interface.EQCheckboxListener;
import com.calvevel.EQSafety.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapter for the overlay layer list. Checked state is kept per layer name, read from the
 * preferences and reported to the listener when the user changes it.
 */
public class EQCustomListOverlay extends BaseAdapter {
    public Context _context;
    private final ArrayList<String> _mpointName;
    private final ArrayList<Bitmap> _mpointBitmap;
    private final EQCheckboxListener mListener;
    private final LayoutInflater inflater;
    private final ConcurrentHashMap<String, Boolean> layerSelected;
    private final ArrayList<Boolean> _mAlwaysOn;

    /**
     * pointName, pointBitmaps and _mAlwaysOn are read by position in getView, so the latter two
     * must be at least as long as pointName.
     */
    public EQCustomListOverlay(Context context, ArrayList<String> pointName, ArrayList<Bitmap> pointBitmaps,
                               SharedPreferences layersPrefernce, EQCheckboxListener mListener, ArrayList<Boolean> _mAlwaysOn) {
        _mpointName = pointName;
        this._mAlwaysOn = _mAlwaysOn;
        _mpointBitmap = pointBitmaps;
        _context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = mListener;
        layerSelected = new ConcurrentHashMap<String, Boolean>();
        // Every layer holds its state from the start, whether its row is ever shown or not: a
        // layer with no saved preference starts checked, and an always-on layer is checked.
        for (int i = 0; i < pointName.size(); i++)
            layerSelected.put(pointName.get(i), layersPrefernce.getBoolean(pointName.get(i), true) || Boolean.TRUE.equals(_mAlwaysOn.get(i)));
    }

    @Override
    public int getCount() {
        return _mpointName.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        long start = System.nanoTime();
        ViewHolder holder = new ViewHolder();
        boolean checked;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.eq_customoverlay_layout, parent, false);
            holder.position = position;
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgPoiSearch);
            holder.textViewData = (TextView) convertView.findViewById(R.id.txtName);
            holder.checkBoxOption = (CheckBox) convertView.findViewById(R.id.checkboxData);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        final String layerName = _mpointName.get(position);
        holder.textViewData.setText(layerName);
        // The listener reads the layer name back from this tag, so the tag must be set on every
        // bind.
        holder.checkBoxOption.setTag(layerName);
        holder.imageView.setImageBitmap(_mpointBitmap.get(position));
        // Detach the old listener so setting the state of a recycled view does not fire it
        holder.checkBoxOption.setOnCheckedChangeListener(null);
        // A null entry counts as not always on.
        boolean isAlwaysDisplayedOnTheMap = _mAlwaysOn.get(position) != null ? _mAlwaysOn.get(position) : false;
        // Always-on layers get a disabled checkbox, so the user cannot turn them off.
        holder.checkBoxOption.setEnabled(!isAlwaysDisplayedOnTheMap);
        // A bound row shows the state held for its layer, so a change not yet committed stays.
        checked = layerSelected.get(layerName);
        holder.checkBoxOption.setChecked(checked);
        // Attached only after setChecked, so restoring the state above does not report a change.
        holder.checkBoxOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String layerName = buttonView.getTag().toString();
                // The listener is told before the map is updated.
                EQCustomListOverlay.this.mListener.setCheckedValue(isChecked, layerName);
                layerSelected.put(layerName, isChecked);
            }
        });
        long finish = System.nanoTime();
        // Integer division truncates: 2,500,000 ns logs as 2 ms.
        long timeConsumedMillis = (finish - start) / 1000000;
        Log.d("EQCustomListOverlay", "getView took " + timeConsumedMillis + " ms");
        return convertView;
    }

    /**
     * Every layer is in the map. The order follows the map, not the list,
     * and each name is followed by a comma, e.g. "a,b,". Returns "" when nothing is checked.
     */
    public String getLayersList() {
        String layersList = "";
        for (Map.Entry<String, Boolean> eqLayer : layerSelected.entrySet()) {
            if (eqLayer.getValue()) {
                layersList = layersList + eqLayer.getKey() + ",";
            }
        }
        return layersList;
    }

    public boolean getCheckedState(int position) {
        // The map is keyed by layer name, not by position
        Boolean checked = layerSelected.get(_mpointName.get(position));
        return checked != null && checked;
    }

    public class ViewHolder {
        int position;
        ImageView imageView;
        TextView textViewData;
        CheckBox checkBoxOption;
    }

}
