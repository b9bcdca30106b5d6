/*
 * Adapts a list of stations to rows of the station_row layout, each showing a JaugeView bound to
 * one station through setStation. A holder stored in the row's tag lets recycled rows skip the
 * view lookup. ArrayAdapter wraps the given list directly, so callers can edit that list and then
 * call notifyDataSetChanged, as FavoritesActivity does.
 */
package com.landania.android.univelo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;
import com.landania.android.univelo.view.JaugeView;

import java.util.List;

/**
 * Station adapter dealing with station gauge views
 *
 */
public class StationAdapter extends ArrayAdapter<Station> {
	
	/**
	 * Station adapter constructor
	 * 
	 * @param context Context value
	 * @param stations Stations list
	 */
    public StationAdapter(Context context, List<Station> stations) {
    	// The built-in row layout only satisfies the constructor; getView below inflates
    	// station_row instead.
    	super(context, android.R.layout.simple_list_item_1, stations);
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Station station = getItem(position);
        StationRowHolder holder;
 
        // New rows are inflated and tagged with a holder once; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.station_row, null, false);
            holder = new StationRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StationRowHolder) convertView.getTag();
        }
 
        // Rebinds the gauge each time, so a recycled row shows its new station and not the one it
        // held before.
        holder.gauge.setStation(station);
 
        return convertView;
    }
 
    /**
     * Gauge view holder class reducing findViewById operations
     *
     */
    private static class StationRowHolder {    	
        /**
         * Kept in the holder but never read.
         */
        @SuppressWarnings("unused")
        private View itemView;
        private JaugeView gauge;

        /**
         * @param itemView View to dispatch into holder
         */
        public StationRowHolder(View itemView) {
            this.itemView = itemView;
            this.gauge = (JaugeView) itemView.findViewById(R.id.jauge_view);
        }
    }
}
