/*
 * Shows an order's voucher as a value item: the label is the voucher text and the value is the
 * formatted discount. The only edit it makes is removing the voucher, and it is enabled only
 * before the order is placed. When the voucher has expired, the error text includes a relative
 * expiry time from PrettyTime.
 */
package com.elrelia.presenter.item;

import com.google.common.base.Objects;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.SimpleValueItem;
import com.elrelia.model.Order;

import org.ocpsoft.prettytime.PrettyTime;

@Unsubscribe
public class OrderVoucherItem extends SimpleValueItem<Order, String>
{
    public static final String TYPE = "VOUCHER_ITEM";

    public OrderVoucherItem(String id, String label)
    {
        super(id, label, TYPE);
    }

    @Override
    protected boolean isEnabled(Order content)
    {
        return !content.isPlaced();
    }

    @Override
    public String getLabel()
    {
        return getContent().getVoucher().getText();
    }

    public void clearSelected()
    {
        setValue(null, false);
    }

    @Override
    protected Order setValueTo(Order content, String code)
    {
        // The code argument is ignored; any write, such as clearSelected, yields an order with no
        // voucher.
        return Order.fromOrderWithVoucher(content, null);
    }

    @Override
    protected String getValueFrom(Order content)
    {
        return content.getFormattedDiscountValue();
    }

    @Override
    protected boolean hasChanges(Order original, Order updated)
    {
        // A voucher change counts even when the formatted discount stays the same.
        return !Objects.equal(original.getVoucher(), updated.getVoucher()) || super.hasChanges(original, updated);
    }

    @Override
    public String getErrorText()
    {
        // Returns null unless the voucher has expired.
        return !getContent().getVoucher().isExpired() ? null :
                localise("order_voucher_expired",
                        "expiry_text", Container.obtain(PrettyTime.class).format(getContent().getVoucher().getExpiryDate().toDate()));
    }

    @Override
    public String toString()
    {
        // Combines the voucher text and the formatted discount.
        return getContent().getVoucher().getText() + ":" + getValue();
    }
}
