/*
 * Abstract item whose value is picked from the list that getElements supplies, with a listener
 * that shows or hides the picker UI. Selection works by index: positions map into getElements, and
 * the selected index is found by equality against the current value, so getElements should return
 * the same order on each call. The item is enabled only while that list is non-empty, and
 * selecting it asks the listener to show the picker. Every constructor also obtains a logging
 * service for subclasses.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.LoggingService;

import java.util.List;

@Unsubscribe
public abstract class PickerFieldItem<T, V> extends Item<T, V>
{
    public static final String TYPE = "PICKER_FIELD";

    /**
     * Must be set before onSelect, showPicker or hidePicker run, as they call it without a null
     * check.
     */
    private PickerFieldItemListener listener;
    /**
     * Set only by the seven-argument constructor; otherwise getFooterText returns null.
     */
    private String footerText;
    protected LoggingService log;

    public PickerFieldItem(String title, String label, String icon)
    {
        super(title, label, TYPE, icon, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));

        log = Container.obtain(LoggingService.class);
    }

    public PickerFieldItem(String title, String label, String type, String icon)
    {
        super(title, label, type, icon, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));

        log = Container.obtain(LoggingService.class);
    }

    public PickerFieldItem(String title, String label, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, TYPE, icon, validationRequired, errorMessage);

        log = Container.obtain(LoggingService.class);
    }

    public PickerFieldItem(String title, String label, String type, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, type, icon, validationRequired, errorMessage);

        log = Container.obtain(LoggingService.class);
    }

    public PickerFieldItem(String title, String label, String footerText, String type, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, type, icon, validationRequired, errorMessage);
        this.footerText = footerText;

        log = Container.obtain(LoggingService.class);
    }

    public void setListener(PickerFieldItemListener listener)
    {
        this.listener = listener;
    }

    protected void showPicker()
    {
        listener.showPicker(this);
    }

    protected void hidePicker()
    {
        listener.hidePicker(this);
    }

    protected abstract List<V> getElements();

    /**
     * An empty element list disables the item, so onSelect will not open an empty picker.
     */
    @Override
    protected boolean isEnabled(T content)
    {
        return getElementCount() > 0;
    }

    public String getPickerTitle()
    {
        return getLabel();
    }

    public String getPickerIcon()
    {
        return getIcon();
    }

    /**
     * Each accessor calls getElements again rather than caching the list.
     */
    public int getElementCount()
    {
        return getElements().size();
    }

    public String getElement(int position)
    {
        return getElements().get(position).toString();
    }

    public int getSelectedIndex()
    {
        // Returns -1 when the current value is not in the list, following List.indexOf.
        return getElements().indexOf(getValue());
    }

    public void setSelectedIndex(int index)
    {
        // An index outside the list throws from List.get.
        setValue(getElements().get(index), false);
    }

    public boolean isElementSelected(int position)
    {
        // Equality is tested from the element's side, so a null element at this position throws.
        return getElements().get(position).equals(getValue());
    }

    public boolean isElementEnabled(int position)
    {
        return true;
    }

    public String getText()
    {
        // A null value gives null text rather than the string "null".
        return getValue() == null ? null : getValue().toString();
    }

    public String getFooterText()
    {
        return footerText;
    }

    @Override
    public String toString()
    {
        // A label 'Colour' with value 'Red' gives 'Colour: Red'; with no value it gives 'Colour:
        // null'.
        return getLabel() + ": " + getText();
    }

    @Override
    protected void onSelect()
    {
        if (isEnabled())
            listener.showPicker(this);
    }
}
