/*
 * Fallback row for a field type that has no dedicated layout: it shows a localised not-known
 * message and logs what it was given. setField never changes what is displayed. It only builds an
 * identifier, either the Item's own identifier or the object's class name, and writes it to the
 * debug log.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;

public class ItemNotImplementedLayout extends BaseItemLayout
{
    private TextView notKnown;

    public ItemNotImplementedLayout(Context context)
    {
        super(context);
    }

    public ItemNotImplementedLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ItemNotImplementedLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the base type so the result can stand in wherever a field layout is expected.
     */
    public static BaseItemLayout inflate(ViewGroup parent)
    {
        return (BaseItemLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_not_implemented, parent, false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        notKnown = (TextView) findViewById(R.id.not_known);
        // The message text comes from the localisation provider obtained from the container,
        // looked up once per inflated view.
        LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);

        notKnown.setText(localisationProvider.localise("field_type_not_known_error"));
    }

    @Override
    public void setField(Object field)
    {
        // A null field logs null for both the identifier and the class; a non-Item object falls
        // back to its class name.
        String identifier = null;
        if (null != field)
        {
            if (field instanceof Item)
            {
                Item i = (Item) field;
                identifier = i.getIdentifier();
            }
            else
            {
                identifier = field.getClass().getName();
            }
        }
        Log.d("LAYOUTS", "Field type not implemented : " + identifier + "  " + (field != null ? field.getClass() : null));
    }

    /**
     * Read-only, separator and click requests are ignored, since the row only shows a message.
     */
    @Override
    public void setReadOnly() {}

    @Override
    public void setSeparatorVisibility(int visibility) {}

    @Override
    public void performOnClick(View view)
    {

    }
}
