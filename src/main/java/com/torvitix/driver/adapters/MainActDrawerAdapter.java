/*
 * Builds drawer menu rows, each an icon from images and a title from values at the same index.
 * Every title is drawn in a font that is loaded once from assets in the constructor.
 */
package com.torvitix.driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitix.driver.R;

public class MainActDrawerAdapter extends ArrayAdapter {
    Context context;
    String value[];
    int images[];
    Typeface oswaldLight;

    public MainActDrawerAdapter(Context context, String[] values, int[] images) {
        // The superclass gets the values array, so the row count is values.length. images must
        // have at least that many entries, or getView throws at images[position].
        super(context, R.layout.dwarer_menu_row, R.id.tvDrawerCellTitle, values);
        this.context = context;
        oswaldLight = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Light.ttf");
        this.images = images;
        this.value = values;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and the view parameter is not used.
        View row = inflater.inflate(R.layout.dwarer_menu_row, parent, false);
        ImageView rowImage = (ImageView) row.findViewById(R.id.ivDrawerCellImage);
        TextView tvDrawerCellTitle = (TextView) row.findViewById(R.id.tvDrawerCellTitle);
        tvDrawerCellTitle.setTypeface(oswaldLight);

        rowImage.setImageResource(images[position]);
        tvDrawerCellTitle.setText(value[position]);
        return row;


    }
}
