/*
 * Holds one free-text issue description with display flags, a localised title and placeholder, and
 * a one-line summary through toString. Instances are immutable; fromCustomerCareField wraps new
 * text in a copy of an existing form's flags.
 */
package com.elrelia.model.customercare;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;

import java.io.Serializable;
import java.util.Objects;

public class Form implements Serializable {
    private static final long serialVersionUID = -762382242197880240L;
    /**
     * A blank multiline template that does not allow duplication.
     */
    final static Form EMPTY_DESCRIPTION_FORM = new Form("", true, false);
    final String issueDescription;
    private final boolean isMultiline;
    final boolean canDuplicate;

    Form(String issueDescription, boolean isMultiline, boolean canDuplicate) {
        this.issueDescription = issueDescription;
        this.isMultiline = isMultiline;
        this.canDuplicate = canDuplicate;
    }

    /**
     * Always builds a plain Form, so passing a subclass instance drops its extra fields.
     */
    public static Form fromCustomerCareField(Form customerCareField, String issueDescription) {
        return new Form(issueDescription, customerCareField.isMultiline, customerCareField.canDuplicate);
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public String getIssueTitle() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        return localiser.localise("cc_issue_description_title");
    }

    public String getIssuePlaceholder() {
        LocalisationProvider localiser = Container.obtain(LocalisationProvider.class);
        return localiser.localise("cc_issue_description_placeholder");
    }

    @Override
    public String toString() {
        // Returns "" for an empty description, otherwise "title: description" with no newline,
        // since display is still empty at the check.
        String display = "";
        if (issueDescription.length() > 0) {
            display += (display.length() > 0 ? "\n" : "") + getIssueTitle() + ": " + issueDescription;
        }
        return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares issueDescription and isMultiline only; canDuplicate is ignored in both equals
        // and hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        Form form = (Form) o;
        return isMultiline == form.isMultiline &&
                Objects.equals(issueDescription, form.issueDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueDescription, isMultiline);
    }
}
