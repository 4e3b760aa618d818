/*
 * Feeds a list view with one row per Building, showing the name on one line and the city followed
 * by the name in brackets on the other.
 */
package com.galtaren.semplice.building;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;

import java.util.ArrayList;

public class BuildingsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Building> data;

    public BuildingsAdapter(ArrayList<Building> data, Context context) {
        // Keeps the given list itself rather than a copy.
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SanFranciscoProBoldTextView tvName;
        SanFranciscoProRegularTextView tvCity;

        // Inflates a row only when the list view has none to recycle. Recycled rows keep their
        // views and only get new text.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_row_building, null);
        }

        tvName = convertView.findViewById(R.id.tvName);
        tvCity = convertView.findViewById(R.id.tvCity);

        Building building = data.get(position);
        tvName.setText(String.format("%1$s", building.getName()));
        // For city C and name N, the second line reads "C (N)".
        tvCity.setText(String.format("%1$s (%2$s)", building.getCity(), building.getName()));

        return convertView;
    }
}
