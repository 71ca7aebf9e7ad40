/*
 * Shows a fixed instant-order prompt as a static item with no listener, whose label, description
 * and button text all come from localised ioi_ keys.
 */
package com.elrelia.presenter.item;

import com.wellavan.presenter.item.StaticItem;
import com.elrelia.model.Order;

public class InstantOrderItem extends StaticItem<Order> {

    public static final String TYPE = "INSTANT_ORDER_CELL";

    public InstantOrderItem() {
        super("instant_order", "", TYPE, "", NULL_LISTENER);
    }

    @Override
    public String getLabel() {
        return localise("ioi_label");
    }

    public String getDescription() {
        return localise("ioi_description");
    }

    public String getButtonLabel() {
        return localise("ioi_button_label");
    }

}
