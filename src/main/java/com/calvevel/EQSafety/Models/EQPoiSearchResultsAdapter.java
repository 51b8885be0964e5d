/*
 * Adapter that shows point-of-interest search results as list rows, taken from parallel lists of
 * IDs, names, descriptions and Base64 images passed to the constructor. The row count is the size
 * of the name list, so the description list, and the image list when one is given, need an entry
 * at every name index. Each row shows the name and description text and the decoded image.
 */
package com.calvevel.EQSafety.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.EQSafety.R;

import java.util.ArrayList;

public class EQPoiSearchResultsAdapter extends BaseAdapter {
    ArrayList _poiIds;
    ArrayList _mName;
    private final ArrayList<String> _mPoiImagedata;
    ArrayList _mDescription;
    private final Context _context;
    private final LayoutInflater inflater;

    public EQPoiSearchResultsAdapter(Context context, ArrayList<String> _poiIds, ArrayList _mName, ArrayList _mDescription, ArrayList<String> _mPoiImagedata) {
        this._context = context;
        this._poiIds = _poiIds;
        this._mName = _mName;
        this._mPoiImagedata = _mPoiImagedata;
        this._mDescription = _mDescription;
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class Holder
    {
        TextView mNameTextView;
        TextView mDescriptionTextView;
        ImageView mPoiImageView;
    }

    @Override
    public int getCount() {
        return _mName.size();
    }

    /**
     * Returns null for every position, so a row's data can be reached only through these lists by
     * index.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;

        // A new row is inflated on every call, with no parent passed, and convertView is not
        // reused.
        rowView = inflater.inflate(R.layout.eq_poi_search, null);

        holder.mNameTextView=rowView.findViewById(R.id.mName);
        holder.mDescriptionTextView=rowView.findViewById(R.id.mDescription);
        holder.mPoiImageView=rowView.findViewById(R.id.mImage);

        // append adds to whatever text the layout already gives these views instead of replacing
        // it.
        holder.mNameTextView.append((CharSequence) _mName.get(position));
        holder.mDescriptionTextView.append((CharSequence) _mDescription.get(position));
        // A null image list skips the images for all rows; otherwise each row decodes its own
        // entry on every getView call.
        if (_mPoiImagedata != null) {
            byte[] decodedString = Base64.decode(_mPoiImagedata.get(position), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            holder.mPoiImageView.setImageBitmap(decodedByte);
        }
        return rowView;
    }

}
