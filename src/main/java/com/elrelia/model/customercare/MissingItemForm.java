/*
 * Holds a missing-item claim form: it adds brand, size and colour to DamagedItemForm's item type
 * and issue description, plus one flag that marks all three as required. Instances are never
 * changed. Each fromMissingItemWith method returns a new form that copies every field and replaces
 * only the one named. Titles and placeholders come from the LocalisationProvider obtained through
 * Container on each call, and a title gains "*" when its field is mandatory. toString joins the
 * non-empty fields into labelled lines.
 */
package com.elrelia.model.customercare;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import java.io.Serializable;

public class MissingItemForm extends DamagedItemForm implements Serializable
{
    private static final long serialVersionUID = 3899899603682153186L;

    /**
     * Argument order is type, description, brand, size, colour, then itemTypeMandatory,
     * issueDescriptionMandatory, itemInfoMandatory, canDuplicate. So the blank form has all text
     * empty, only the description mandatory, and canDuplicate set.
     */
    static final MissingItemForm EMPTY_FORM = new MissingItemForm("", "", "", "", "", false, true, false, true);
    private final String brand;
    private final String size;
    private final String color;
    /**
     * One flag covers brand, size and colour together, and it adds the "*" to all three of their
     * titles.
     */
    private final boolean itemInfoMandatory;

    private MissingItemForm(String type, String description, String brand, String size, String color, boolean itemTypeMandatory, boolean issueDescriptionMandatory, boolean itemInfoMandatory, boolean canDuplicate)
    {
        // Type, description, their two mandatory flags and canDuplicate are stored by
        // DamagedItemForm and read back here as item.itemType, item.issueDescription and so on.
        super(type, description, itemTypeMandatory, issueDescriptionMandatory, canDuplicate);

        this.brand = brand;
        this.size = size;
        this.color = color;
        this.itemInfoMandatory = itemInfoMandatory;
    }

    /**
     * Every flag is carried over unchanged, so the mandatory settings of a form stay the same as
     * the user edits it. The same holds for the four copy methods below.
     */
    public static MissingItemForm fromMissingItemWithType(MissingItemForm item, String type)
    {
        return new MissingItemForm(
                type, item.issueDescription, item.brand, item.size, item.color, item.itemTypeMandatory, item.issueDescriptionMandatory, item.itemInfoMandatory, item.canDuplicate);
    }

    public static MissingItemForm fromMissingItemWithBrand(MissingItemForm item, String brand)
    {
        return new MissingItemForm(
                item.itemType, item.issueDescription, brand, item.size, item.color, item.itemTypeMandatory, item.issueDescriptionMandatory, item.itemInfoMandatory, item.canDuplicate);
    }

    public static MissingItemForm fromMissingItemWithSize(MissingItemForm item, String size)
    {
        return new MissingItemForm(
                item.itemType, item.issueDescription, item.brand, size, item.color, item.itemTypeMandatory, item.issueDescriptionMandatory, item.itemInfoMandatory, item.canDuplicate);
    }

    public static MissingItemForm fromMissingItemWithColor(MissingItemForm item, String color)
    {
        return new MissingItemForm(
                item.itemType, item.issueDescription, item.brand, item.size, color, item.itemTypeMandatory, item.issueDescriptionMandatory, item.itemInfoMandatory, item.canDuplicate);
    }

    public static MissingItemForm fromMissingItemWithIssueDescription(MissingItemForm item, String issueDescription)
    {
        return new MissingItemForm(
                item.itemType, issueDescription, item.brand, item.size, item.color, item.itemTypeMandatory, item.issueDescriptionMandatory, item.itemInfoMandatory, item.canDuplicate);
    }

    public boolean getItemInfoMandatory()
    {
        return itemInfoMandatory;
    }

    public String getBrand()
    {
        return brand;
    }

    public String getColor()
    {
        return color;
    }

    public String getSize()
    {
        return size;
    }

    @Override
    public String getTypeTitle()
    {
        // For example, if the localised title is T and itemTypeMandatory is true, this returns
        // "T*".
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_type_title") + (getItemTypeMandatory() ? "*" : "");
    }

    @Override
    public String getTypePlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_type_placeholder");
    }

    @Override
    public String getIssueTitle()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_description_title") + (getIssueDescriptionMandatory() ? "*" : "");
    }

    @Override
    public String getIssuePlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_description_placeholder");
    }

    public String getBrandTitle()
    {
        // The brand, colour and size titles all use itemInfoMandatory rather than a flag of their
        // own.
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_brand_title") + (getItemInfoMandatory() ? "*" : "");
    }

    public String getBrandPlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_brand_placeholder");
    }

    public String getColorTitle()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_color_title") + (getItemInfoMandatory() ? "*" : "");
    }

    public String getColorPlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_color_placeholder");
    }

    public String getSizeTitle()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_size_title") + (getItemInfoMandatory() ? "*" : "");
    }

    public String getSizePlaceholder()
    {
        return Container.obtain(LocalisationProvider.class).localise("cc_missing_size_placeholder");
    }

    @Override
    public String toString()
    {
        // Fields are added in a fixed order: type, brand, size, colour, description. A newline
        // goes in only when something is already present, so the result has no leading or trailing
        // newline, and all-empty fields give "". For example, with only type "shoe" and colour
        // "red", the result is the type title + ": shoe\n" + the colour title + ": red". Every
        // text field must be non-null, because length() is called on each one.
        String value = "";
        if (itemType.length() > 0)
        {
            value = getTypeTitle() + ": " + itemType;
        }
        if (brand.length() > 0)
        {
            value += (value.length() > 0 ? "\n" : "") + getBrandTitle() + ": " + brand;
        }
        if (size.length() > 0)
        {
            value += (value.length() > 0 ? "\n" : "") + getSizeTitle() + ": " + size;
        }
        if (color.length() > 0)
        {
            value += (value.length() > 0 ? "\n" : "") + getColorTitle() + ": " + color;
        }
        if (issueDescription.length() > 0)
        {
            value += (value.length() > 0 ? "\n" : "") + getIssueTitle() + ": " + issueDescription;
        }
        return value;
    }
}
