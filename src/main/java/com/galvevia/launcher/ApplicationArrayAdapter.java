/*
 * Binds a list of Application entries to list rows that each show a title and an icon. getView
 * reuses the recycled row when it gets one and inflates R.layout.applist otherwise, then fills the
 * row's text and image views by id. Items are read from the same list that was given to the
 * ArrayAdapter constructor.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ApplicationArrayAdapter extends ArrayAdapter<Application>
{
    private ArrayList<Application> mAppArray;
    private Activity mActivity;

    ApplicationArrayAdapter(Activity context,
    		ArrayList<Application> objects) {
        super(context, 0, objects);
        this.mActivity = context;
        this.mAppArray = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater li = (LayoutInflater)mActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        Application info = mAppArray.get(position);
        Drawable icon = info.mIcon;
        
        View v = convertView;

        // Inflated without a parent view; recycled rows skip this and only get new text and icon
        // below.
        if (v == null) {
            v = li.inflate(R.layout.applist, null);
        }

        TextView tv = (TextView) v.findViewById(R.id.icon_text);
        ImageView iv = (ImageView) v.findViewById(R.id.icon_image);

        tv.setText(info.mTitle);
        iv.setImageDrawable(icon);

        return v;
    }
}
