/*
 * Abstract item for a value that can only be read: setValueTo always throws, so the value comes
 * only from the content. getErrorText reports an error only while the item is invalid. Style bits
 * are flags that getStyle combines and subclasses override; hasStyle tests whether any of the
 * given bits are set.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;

@Unsubscribe
public abstract class SimpleValueItem<T, V> extends Item<T, V>
{
    public static final String TYPE = "SIMPLE_VALUE";

    /**
     * Each flag is a distinct bit so styles can combine; for example STYLE_BOLD | STYLE_NO_ICON is
     * 0x48.
     */
    public static final int STYLE_NORMAL = 0x01;
    public static final int STYLE_POSITIVE = 0x04;
    public static final int STYLE_BOLD = 0x08;
    public static final int STYLE_BIGGER = 0x10;
    public static final int STYLE_REMOVABLE = 0x20;
    public static final int STYLE_NO_ICON = 0x40;
    public static final int STYLE_NO_SEPARATOR = 0x80;
    public static final int STYLE_MODIFY_MARGINS = 0x100;

    public SimpleValueItem(String title, String label)
    {
        this(title, label, TYPE, null, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    }

    public SimpleValueItem(String title, String label, String type)
    {
        this(title, label, type, null, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    }

    public SimpleValueItem(String title, String label, String type, String icon)
    {
        this(title, label, type, icon, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    }

    public SimpleValueItem(String title, String label, String type, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, type, icon, validationRequired, errorMessage);
    }

    @Override
    public V getValue()
    {
        return super.getValue();
    }

    @Override
    protected T setValueTo(T content, V newValue)
    {
        // Values cannot be written back into the content through this item.
        throw new UnsupportedOperationException();
    }

    public String getErrorText()
    {
        // A valid item returns null without consulting the per-content hook.
        return isValid() ? null : getErrorText(getContent());
    }

    protected String getErrorText(T content)
    {
        return null;
    }

    protected int getStyle()
    {
        return STYLE_NORMAL;
    }

    /**
     * True when any requested bit is set, so hasStyle(0x48) holds for a style of 0x08 alone; with
     * the default STYLE_NORMAL, hasStyle(STYLE_BOLD) is false.
     */
    public boolean hasStyle(int style)
    {
        return (style & getStyle()) != 0;
    }
}
