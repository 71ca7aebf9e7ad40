/*
 * Abstract map-location item that subclasses complete by supplying a latitude and longitude. The
 * shorter constructor makes the item mandatory, with the localised mandatory-field message as its
 * error text; the longer one lets the caller choose both.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;

@Unsubscribe
public abstract class MapItem<T, V> extends Item<T, V>
{
    public static final String TYPE = "MAP";

    public MapItem(String title, String label, String type, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, type, icon, validationRequired, errorMessage);
    }

    public MapItem(String title, String label, String type, String icon)
    {
        super(title, label, type, icon, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    }

    public abstract double getLatitude();
    public abstract double getLongitude();
}
