/*
 * Holds a voucher code in the base Form's issue description and supplies its localised title and
 * placeholder.
 */
package com.elrelia.model.customercare;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import java.io.Serializable;

public class VoucherForm extends Form implements Serializable
{
    private static final long serialVersionUID = -8456006783275240522L;

    static final VoucherForm EMPTY_FORM = new VoucherForm("");

    private VoucherForm(String issueDescription)
    {
        super(issueDescription, false, false);
    }

    /**
     * Wraps the raw value as it is, with no trimming or checks.
     */
    public static VoucherForm fromCustomerCareVoucherField(String value)
    {
        return new VoucherForm(value);
    }

    @Override
    public String getIssueTitle()
    {
        // Unlike the missing-item titles, this title never gains a "*" marker.
        return Container.obtain(LocalisationProvider.class).localise("cc_voucher_code_title");
    }

    @Override
    public String getIssuePlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_voucher_code_placeholder");
    }
}
