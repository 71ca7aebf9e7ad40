/*
 * Adapts an OrderMomentPickerItem to a list: the row count, labels, enabled flags and selection
 * all come from that item. Each row is a MomentsLayout bound to the item and its position, and a
 * click stores the position as the item's selected index.
 */
package com.elrelia.dialogs.moments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elrelia.presenter.item.OrderMomentPickerItem;

public class MomentsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private OrderMomentPickerItem momentFieldItem;

    public MomentsAdapter(OrderMomentPickerItem momentFieldItem) {
        if (momentFieldItem == null)
            return;

        this.momentFieldItem = momentFieldItem;
    }

    @Override
    public int getCount() {
        // A null item passed to the constructor leaves the field null, and the list then shows no
        // rows.
        if (momentFieldItem == null)
            return 0;

        return momentFieldItem.getElementCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return momentFieldItem.isElementEnabled(position);
    }

    @Override
    public String getItem(int i) {
        return momentFieldItem.getElement(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply the positions.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused as they are and rebound below, so setMoment must reset every
        // field a row shows.
        if (view == null)
            view = MomentsLayout.inflate(viewGroup);

        ((MomentsLayout) view).setMoment(momentFieldItem, i);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Only the item changes here; rows repaint their selection the next time getView binds
        // them.
        momentFieldItem.setSelectedIndex(position);
    }

    public OrderMomentPickerItem getMomentFieldItem() {
        return momentFieldItem;
    }
}
