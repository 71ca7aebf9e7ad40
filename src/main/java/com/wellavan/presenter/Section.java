/*
 * Holds one section of data: an identifier, optional header and footer titles and icons, and an
 * item count, all fixed at construction. The shorter constructors chain to the six-argument one
 * and fill what they omit with null and an item count of 0. Equality compares the identifier and
 * the four strings but not the item count, and the hash uses the identifier alone. Equal sections
 * therefore always hash alike.
 */
package com.wellavan.presenter;

/**
 * Objects which represent sections in an array of data
 */
public class Section {
	private final Object identifier;
	private final String headerTitle;
	private final String footerTitle;
	private final String headerIcon;
	private final String footerIcon;
	private final int itemCount;

    public Section(Object identifier) {
        this(identifier, 0);
    }

	public Section(Object identifier, final int itemCount) {
		this(identifier, null, null, itemCount);
	}

	public Section(Object identifier, final String headerTitle, final String headerIcon) {
		// The footer title and icon are null and itemCount is 0.
		this(identifier, headerTitle, headerIcon,null,null,0);
	}
	
	public Section(Object identifier, final String headerTitle, final String headerIcon,final int itemCount) {
		this(identifier, headerTitle,headerIcon,null,null, itemCount);
	}
	
	public Section(Object identifier, final String headerTitle, final String headerIcon, final String footerTitle, final String footerIcon, final int itemCount) {
		this.identifier = identifier;
		this.headerTitle = headerTitle;
		this.footerTitle = footerTitle;
		this.headerIcon = headerIcon;
		this.footerIcon = footerIcon;
		this.itemCount = itemCount;
	}

	/**
	 * A missing header title prints as "=== null ===".
	 */
	public String toString() {
		return "=== " + headerTitle + " ===";
	}

	public Object getIdentifier() {
		return identifier;
	}

	/**
	 * Only the title decides whether there is a header, so an icon without a title gives false.
	 */
	public boolean hasHeader() {
		return headerTitle != null;
	}
	
	public boolean hasFooter() {
		return footerTitle != null;
	}
	
	public String getHeaderTitle() {
		return headerTitle;
	}

	public String getHeaderIcon() {
		return headerIcon;
	}

	public String getFooterTitle() {
		return footerTitle;
	}

	public String getFooterIcon() {
		return footerIcon;
	}

	public int getItemCount() {
		return itemCount;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes must match exactly, a subclass instance is never equal to a plain
        // Section.
        if (o == null || getClass() != o.getClass()) return false;

        Section section = (Section) o;

        // The identifier is dereferenced here, so it must be non-null for equals to return
        // normally.
        if (!identifier.equals(section.identifier)) return false;
        if (footerIcon != null ? !footerIcon.equals(section.footerIcon) : section.footerIcon != null) return false;
        if (footerTitle != null ? !footerTitle.equals(section.footerTitle) : section.footerTitle != null) return false;
        if (headerIcon != null ? !headerIcon.equals(section.headerIcon) : section.headerIcon != null) return false;
        if (headerTitle != null ? !headerTitle.equals(section.headerTitle) : section.headerTitle != null) return false;

        return true;
    }

    /**
     * Leaving out the item count keeps the hash the same when a section with the same identifier
     * gains or loses items.
     */
    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
