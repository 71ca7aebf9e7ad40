/*
 * Phone-number item whose displayed form depends on focus. getMobileNumber parses the stored value
 * against the mobile network's country. When the number belongs to that country, it is formatted
 * nationally while focused and internationally otherwise. focusObtained and focusLost flip that
 * state and notify observers so the shown text refreshes, but only while the item is valid. A
 * number from another country, or one that fails to parse, is returned exactly as stored.
 */
package com.wellavan.presenter.item;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.Item;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.DeviceInformation;

import java.util.Locale;

public abstract class PhoneItem<T> extends Item<T, String>
{
    public static final String TYPE = "PHONE";

    private boolean hasFocus = false;

    public PhoneItem(String title, String label, String icon)
    {
        super(title, label, TYPE, icon, true, Container.obtain(LocalisationProvider.class).localise("mandatory_field_message"));
    }

    public PhoneItem(String title, String label, String icon, boolean validationRequired, String errorMessage)
    {
        super(title, label, TYPE, icon, validationRequired, errorMessage);
    }

    /**
     * Chains to the three-argument constructor with no icon, so the item is mandatory.
     */
    public PhoneItem(String title, String label)
    {
        this(title, label, null);
    }

    public void focusObtained()
    {
        if (!isValid())
            return;

        hasFocus = true;
        notifyUpdated();
    }

    public void focusLost()
    {
        if (!isValid())
            return;

        hasFocus = false;
        notifyUpdated();
    }

    /**
     * Stores the raw string; formatting happens only when the number is read.
     */
    public void setMobileNumber(String mobileNumber)
    {
        setValue(mobileNumber, true);
    }

    public String getMobileNumber()
    {
        String mobileNumberString = null;

        try
        {
            mobileNumberString = getValue();

            // The region is upper-cased with a fixed locale so the conversion does not depend on
            // the device's language settings.
            String countryCode = Container.obtain(DeviceInformation.class).getMobileNetworkCountry().toUpperCase(Locale.US);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber mobileNumber = phoneUtil.parse(mobileNumberString, countryCode);

            // With network region GB (calling code 44), a number entered as +33 is returned as
            // typed, while a 44 number is formatted.
            if (mobileNumber.getCountryCode() != phoneUtil.getCountryCodeForRegion(countryCode))
                mobileNumberString = getValue();
            else
                mobileNumberString = phoneUtil.format(mobileNumber, hasFocus ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        catch (NumberParseException ignored)
        {
            // Any number format parse error should return whatever is set in the field by the user
            mobileNumberString = getValue();
        }

        return mobileNumberString;
    }
}
