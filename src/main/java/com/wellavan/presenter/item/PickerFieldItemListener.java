/*
 * Callback through which a picker item asks its host to open or close the picker for that item.
 */
package com.wellavan.presenter.item;

public interface PickerFieldItemListener
{
    void showPicker(PickerFieldItem pickerFieldItem);
    void hidePicker(PickerFieldItem pickerFieldItem);
}
