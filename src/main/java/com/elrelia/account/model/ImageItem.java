/*
 * A presenter item that carries only a drawable resource id, reporting that id as its value
 * whatever string it is given and never storing a value back.
 */
package com.elrelia.account.model;

import com.wellavan.presenter.Item;

public class ImageItem extends Item<String, Integer> {
    public static final String TYPE = "IMAGEITEM";

    private final Integer resourceId;

    public ImageItem(String itemId, Integer resourceId) {
        super(itemId, null, TYPE, null, false, null);
        this.resourceId = resourceId;
    }

    @Override
    protected String setValueTo(String value, Integer object) {
        return null;
    }

    @Override
    protected Integer getValueFrom(String value) {
        return resourceId;
    }

    public int getImageResource() {
        return resourceId;
    }
}
