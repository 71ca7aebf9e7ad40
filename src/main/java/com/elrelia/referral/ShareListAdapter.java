/*
 * Shows each ResolveInfo as one list row, using the platform's single-text row and restyling it on
 * every bind with the app's label and a square icon to the left of the text.
 */
package com.elrelia.referral;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of share target apps (ResolveInfo items), each showing the app's label with its icon.
 */
public class ShareListAdapter extends ArrayAdapter<Object> {
    /**
     * At a density of 2.0 this gives an 80 px icon with 20 px of padding between the icon and the
     * label.
     */
    private static final int ICON_SIZE_DP = 40;

    private final PackageManager packageManager;

    public ShareListAdapter(Context context, Object[] apps) {
        super(context, android.R.layout.simple_list_item_1, apps);
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This cast holds because simple_list_item_1 is a lone TextView, and every element of apps
        // must be a ResolveInfo or the next cast throws.
        TextView row = (TextView) super.getView(position, convertView, parent);
        ResolveInfo app = (ResolveInfo) getItem(position);
        row.setText(app.loadLabel(packageManager));

        Drawable icon = app.loadIcon(packageManager);
        int size = (int) (ICON_SIZE_DP * row.getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws with the bounds as they are, so they must be set first or the
        // icon has no size.
        icon.setBounds(0, 0, size, size);
        row.setCompoundDrawables(icon, null, null, null);
        row.setCompoundDrawablePadding(size / 4);
        return row;
    }
}
