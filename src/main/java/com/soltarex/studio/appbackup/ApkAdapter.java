/*
 * Binds a list of AppInfo to rows inflated from apk_item, copying icon, title, version, size and
 * status text into each row and setting its checkbox from mCheckStates. Ticks are kept apart from
 * the row views in a SparseBooleanArray keyed by list position, so a recycled view always gets the
 * tick of the position it now shows.
 */
package com.soltarex.studio.appbackup;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per AppInfo; the tick of each row is kept in mCheckStates, keyed by list position.
 */
public class ApkAdapter extends BaseAdapter {
    Context context;
    ArrayList<AppInfo> appInfo;
    /**
     * Public so code outside the adapter, such as the tests, can read and write ticks directly; a
     * position that was never set reads as false.
     */
    public SparseBooleanArray mCheckStates = new SparseBooleanArray();

    ApkAdapter(Context context, ArrayList<AppInfo> appInfo) {
        this.context = context;
        this.appInfo = appInfo;
    }

    @Override
    public int getCount() {
        return appInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return appInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the app a row
        // shows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled one is passed in; a reused row has every
        // field overwritten below, checkbox included, so nothing from its previous position shows
        // through.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.apk_item, parent, false);
        }
        AppInfo info = appInfo.get(position);
        ((ImageView) convertView.findViewById(R.id.appIcon)).setImageDrawable(info.icon);
        ((TextView) convertView.findViewById(R.id.appTitle)).setText(info.title);
        ((TextView) convertView.findViewById(R.id.appVersion)).setText(info.versionName);
        ((TextView) convertView.findViewById(R.id.appSize)).setText(info.appSize);
        ((TextView) convertView.findViewById(R.id.appStatus)).setText(info.isArchived);
        ((CheckBox) convertView.findViewById(R.id.appCheck)).setChecked(mCheckStates.get(position));
        return convertView;
    }
}
