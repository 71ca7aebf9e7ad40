/*
 * Adapts a PickerFieldItem to a single-choice list of PickerLayout rows, each showing the element
 * text, a radio button and the enabled state. Binding reads the selected index from the item. A
 * click moves the check from the previously selected row to the tapped row and then stores the new
 * index on the item.
 */
package com.elrelia.dialogs.moments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.wellavan.presenter.item.PickerFieldItem;

public class PickerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private PickerFieldItem pickerFieldItem;

    public PickerAdapter(PickerFieldItem pickerFieldItem) {
        if (pickerFieldItem == null)
            return;

        this.pickerFieldItem = pickerFieldItem;
    }

    @Override
    public int getCount() {
        // A null item passed to the constructor leaves the list with no rows.
        if (pickerFieldItem == null)
            return 0;

        return pickerFieldItem.getElementCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return pickerFieldItem.isElementEnabled(position);
    }

    @Override
    public String getItem(int i) {
        return pickerFieldItem.getElement(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = PickerLayout.inflate(viewGroup);

        PickerLayout pickerLayout = ((PickerLayout) view);
        pickerLayout.setListener(this);
        pickerLayout.setPickerItemAtPosition(pickerFieldItem, i);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // An index of -1 is treated as no selection, so there is nothing to uncheck.
        if(pickerFieldItem.getSelectedIndex() != -1){
            // The stored index counts from the first element, while getChildAt counts only rows on
            // screen, so the first visible position is subtracted. For example, index 7 with first
            // visible position 5 gives child 2. If the old row is off screen, getChildAt returns
            // null and the row is fixed when it is next bound.
            View selectedView = adapterView.getChildAt(pickerFieldItem.getSelectedIndex() - adapterView.getFirstVisiblePosition());
            if (selectedView != null)
                ((PickerLayout) selectedView).setChecked(false);
        }

        ((PickerLayout) view).setChecked(true);
        pickerFieldItem.setSelectedIndex(position);
    }
}
