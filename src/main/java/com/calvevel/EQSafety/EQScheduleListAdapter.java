/*
 * Shows a list of EQSchedule objects as rows in a list view. Each row layout is inflated once and
 * reused, with its views kept in a holder stored in the row's tag. getView fills in the title,
 * description, date, times and icon for each position, and blanks any field whose value is empty
 * so a reused row shows nothing from an earlier schedule. One shared layout-change listener is
 * added to row titles; after each layout it sets the text's horizontal scale back to 1, then
 * narrows it if the last line is ellipsized.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.EQSafety.schedule.EQSchedule;

import java.util.List;

public class EQScheduleListAdapter extends BaseAdapter {
	private Context context;
	private List<EQSchedule> schedules;
	/**
	 * Static, so each constructor replaces it with the inflater from its own activity, and every
	 * adapter's getView uses the latest one.
	 */
	private static LayoutInflater inflater = null;

    // shrinks the text horizontally when the last line is ellipsized
    private View.OnLayoutChangeListener textResizingListener =
            new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom)
                {
                    // The cast holds because this listener is only added to title TextViews.
                    TextView textView = (TextView) v;
                    Layout layout = textView.getLayout();
                    // A TextView has no Layout before its first layout pass, so there is nothing
                    // to measure yet.
                    if (layout == null)
                    {
                        return;
                    }
                    // Resetting first means a title that no longer needs narrowing, such as new
                    // text in a reused row, goes back to full width.
                    textView.setTextScaleX(1);
                    int ellipsisCount = 0;
                    int lineCount = layout.getLineCount();
                    if (lineCount > 0)
                    {
                        int textLength = textView.getText().length();
                        if (textLength > 0)
                        {   // detect beginning of ellipsis:
                            // The scale is the visible characters plus two over the full length.
                            // For example, an ellipsis at 18 of 40 characters gives 20/40 = 0.5.
                            // getEllipsisStart is relative to its line, so the line's start is added.
                            int ellipsisStart = layout.getLineStart(lineCount - 1) + layout.getEllipsisStart(lineCount - 1);
                            // detect the ellipsized (visible) part of the text
                            // and calculate the proportion from the total text length:
                            float ratio = (float) (ellipsisStart + 2) / (float) textView.getText().length();
                            // getEllipsisCount() gives the number of characters removed
                            ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                            // The scale is applied only when characters were really cut, so titles
                            // that fit stay at scale 1.
                            if (ellipsisCount > 0)
                            {
                                textView.setTextScaleX(ratio);
                            }
                        }
                    }
                }

            };


	public EQScheduleListAdapter(Activity mainActivity, List<EQSchedule> data ){
		schedules =  data;
		context= mainActivity;
		inflater =(LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	}
	
	@Override
	public int getCount() {
		return schedules.size();
	}

	@Override
	public Object getItem(int position) {
		return schedules.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position in the list.
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
   
		View rowView = convertView;
		ScheduleDetailItemHolder holder=null;
		// Only a new row is inflated and searched for its views; a reused convertView brings back
		// the holder stored in its tag.
		if(rowView==null){
			rowView= inflater.inflate(R.layout.eq_schedule_list_item, null); 
			 holder=new ScheduleDetailItemHolder();
			 holder.txtDescription = (TextView)rowView.findViewById(R.id.txtDescription);
			 holder.txtTitle = (TextView)rowView.findViewById(R.id.txtTitle);
			 holder.txtDate = (TextView)rowView.findViewById(R.id.date);
			 holder.txtFromTime = (TextView)rowView.findViewById(R.id.fromTime);
			 holder.txtTo = (TextView)rowView.findViewById(R.id.toText);
			 holder.txtToTime= (TextView)rowView.findViewById(R.id.ToTime);
			 holder.imgIcon	= (ImageView)rowView.findViewById(R.id.imgIcon);
			rowView.setTag(holder);
			}else{
			holder=(ScheduleDetailItemHolder)rowView.getTag();
		}
		if(holder!=null){
			holder.txtTitle.addOnLayoutChangeListener(textResizingListener);
		
			EQSchedule eqSchedule = schedules.get(position);
			if(eqSchedule!=null){
				
				// The icon is set only when an icon string is present; otherwise it is cleared, so
				// a recycled row shows no other schedule's icon.
				if(EQUtils.isNotEmpty(eqSchedule.getIcon())){
					// The icon string is decoded from base64 and passed to createScaledBitMap with
					// 150 before it is shown.
					Bitmap imgIconBitMap	= EQUtils.base64ToBitMap(eqSchedule.getIcon());
					imgIconBitMap = EQUtils.createScaledBitMap(imgIconBitMap,150);
					holder.imgIcon.setImageBitmap(imgIconBitMap);
				}else
					holder.imgIcon.setImageBitmap(null);
				
				holder.txtDescription.setText(EQUtils.isNotEmpty(eqSchedule.getDescription())?eqSchedule.getDescription():"");
				holder.txtTitle.setText(EQUtils.isNotEmpty(eqSchedule.getTitle())?eqSchedule.getTitle():"");
				// Marks the title as needing layout, so the resizing listener measures the
				// ellipsis again for the new text.
				holder.txtTitle.forceLayout();
				holder.txtDate.setText(EQUtils.isNotEmpty(eqSchedule.getStartingDate())?eqSchedule.getStartingDate():"");
				holder.txtFromTime.setText(EQUtils.isNotEmpty(eqSchedule.getFromTime())?eqSchedule.getFromTime():"");
				String toTime = eqSchedule.getToTime();
				// The "to" label and the end time are shown together only when an end time exists;
				// otherwise both are cleared so a reused row keeps no old time range.
				if( EQUtils.isNotEmpty(toTime)) {
						holder.txtTo.setText("to");
						holder.txtToTime.setText(toTime);
					}else{
						holder.txtTo.setText("");	
						holder.txtToTime.setText("");	
					}
				}
			}
				return rowView;
	}
	
	/**
	 * Holds the row's view references so getView does not repeat the findViewById lookups for
	 * reused rows.
	 */
	private class ScheduleDetailItemHolder {
		private  TextView txtDate;
		private  TextView txtFromTime;
		private  TextView txtTo;
		private  TextView txtToTime;
		private  TextView txtDescription;
		private  TextView txtTitle;
		private  ImageView imgIcon;
		
	}

}
