/*
 * Read-only view shared by displayable models such as Category: identity and ordering, names and
 * descriptions, sized image URLs, offer and price text, and quantities held in a given order.
 */
package com.elrelia.model;

import java.io.Serializable;

public interface Displayable extends Serializable {
    long getId();

    long getParentCategoryId();

    int getOrder();

    String getCategoryImage();

    boolean isOnOffer();

    String getFullDescription();

    String getLargeImage();

    String getDescription();

    String getName();

    String getPluralName();

    String getBannerText();

    String getKeywords();

    String getRectanglarImageURL(int width, int height);

    String getCircularImageURL(int size);

    int getItemQuantity(Order order);

    int getItemPrepaidQuantity(Order order);

    String getFormattedPreviousPrice();

    String getFormattedPrice();
}
