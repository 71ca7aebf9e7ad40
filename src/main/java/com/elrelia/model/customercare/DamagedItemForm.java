/*
 * Holds a damaged-item report made of a free-text item type and the inherited issue description,
 * each with its own mandatory flag. Instances are immutable: the two static factories copy a form
 * with one text replaced and carry every flag over. Titles and placeholders come from the
 * LocalisationProvider in Container, and a title whose field is mandatory gets a trailing "*".
 * toString joins the filled fields into a summary.
 */
package com.elrelia.model.customercare;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import java.io.Serializable;
import java.util.Objects;

public class DamagedItemForm extends Form implements Serializable {
    private static final long serialVersionUID = -1208856587460984340L;
    /**
     * A blank template with both fields mandatory and duplication allowed; every instance passes
     * isMultiline true to Form.
     */
    final static DamagedItemForm EMPTY_FORM = new DamagedItemForm("", "", true, true, true);
    final String itemType;
    final boolean itemTypeMandatory;
    final boolean issueDescriptionMandatory;

    DamagedItemForm(String itemType, String issueDescription,
                    boolean itemTypeMandatory, boolean issueDescriptionMandatory, boolean canDuplicate) {
        super(issueDescription, true, canDuplicate);
        this.itemType = itemType;
        this.itemTypeMandatory = itemTypeMandatory;
        this.issueDescriptionMandatory = issueDescriptionMandatory;
    }

    public static DamagedItemForm fromDamagedItemWithType(DamagedItemForm form, String type) {
        return new DamagedItemForm(type, form.issueDescription, form.itemTypeMandatory,
                form.issueDescriptionMandatory, form.canDuplicate);
    }

    public static DamagedItemForm fromDamagedItemWithIssueDescription(DamagedItemForm form, String issueDescription) {
        return new DamagedItemForm(form.itemType, issueDescription, form.itemTypeMandatory,
                form.issueDescriptionMandatory, form.canDuplicate);
    }

    public String getItemType() {
        return itemType;
    }

    public boolean getItemTypeMandatory() {
        return itemTypeMandatory;
    }

    public boolean getIssueDescriptionMandatory() {
        return issueDescriptionMandatory;
    }

    public String getTypeTitle() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        // A mandatory item type appends "*" to the localised title; an optional one appends
        // nothing.
        String mandatorySuffix = getItemTypeMandatory() ? "*" : "";
        return localiser.localise("cc_damaged_type_title") + mandatorySuffix;
    }

    public String getTypePlaceholder() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        return localiser.localise("cc_damaged_type_placeholder");
    }

    @Override
    public String getIssueTitle() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        String mandatorySuffix = getIssueDescriptionMandatory() ? "*" : "";
        return localiser.localise("cc_damaged_description_title") + mandatorySuffix;
    }

    @Override
    public String getIssuePlaceholder() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        return localiser.localise("cc_damaged_description_placeholder");
    }

    @Override
    public String toString() {
        // Each non-empty field becomes "title: value". A newline joins them only when both exist,
        // and an all-empty form gives "". Both texts must be non-null, because length() is called
        // on them.
        String display = "";
        if (itemType.length() > 0) {
            display = getTypeTitle() + ": " + itemType;
        }
        if (issueDescription.length() > 0) {
            display += (display.length() > 0 ? "\n" : "") + getIssueTitle() + ": " + issueDescription;
        }
        return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class match keeps a plain Form from equalling a DamagedItemForm. canDuplicate
        // is not compared, so forms differing only in it are equal, which matches hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DamagedItemForm that = (DamagedItemForm) o;
        return itemTypeMandatory == that.itemTypeMandatory &&
                issueDescriptionMandatory == that.issueDescriptionMandatory &&
                Objects.equals(itemType, that.itemType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), itemType, itemTypeMandatory, issueDescriptionMandatory);
    }
}
