/*
 * Form item holding a Joda LocalDate together with the pattern used to format it for display.
 * Subclasses may supply minimum and maximum dates derived from the item's content. A change in
 * those bounds also counts as a change when the content is replaced, even if the selected date
 * stays the same.
 */
package com.wellavan.presenter.item;

import com.google.common.base.Objects;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.presenter.Item;

import org.joda.time.LocalDate;

@Unsubscribe
public abstract class DateFieldItem<T> extends Item<T, LocalDate> {

  public static final String TYPE = "DATE_FIELD";

  /**
   * Joda patterns: dd is a two-digit day, MMMM the full month name, yyyy the year and EEEE the
   * full weekday name. DATE_OF_BIRTH gives numeric day, month and year separated by spaced
   * slashes.
   */
  public static final String DEFAULT_DATE_FORMAT = "dd MMMM yyyy";
  public static final String DEFAULT_LONG_FORMAT = "EEEE dd MMMM yyyy";
  public static final String DATE_OF_BIRTH = "dd / MM / yyyy";

  /**
   * Pattern fixed at construction and used by getFormattedDate.
   */
  private final String dateFormat;

  public DateFieldItem(final String identifier,
      final String label,
      final String placeholder) {
    this(identifier, label, placeholder, DEFAULT_DATE_FORMAT);
  }

  public DateFieldItem(final String identifier,
      final String label,
      final String placeholder,
      final String dateFormat) {
    this(identifier, label, TYPE, placeholder, dateFormat);
  }

  public DateFieldItem(final String identifier,
      final String label,
      final String type,
      final String placeholder,
      final String dateFormat) {
    this(identifier, label, type, placeholder, dateFormat, false, null);
  }

  public DateFieldItem(final String identifier,
      final String label,
      final String type,
      final String placeholder,
      final String dateFormat,
      final boolean mandatory,
      final String mandatoryLabel) {
    super(identifier, label, type, placeholder, mandatory, mandatoryLabel);
    this.dateFormat = dateFormat;
  }

  //
  // Public API
  //

  public void setDate(final LocalDate date) {
    setValue(date, true);
  }

  public LocalDate getDate() {
    return getValue();
  }

  public final LocalDate getMinDate() {
    return getMinDate(getContent());
  }

  public final LocalDate getMaxDate() {
    return getMaxDate(getContent());
  }

  public String getFormattedDate() {
    // Returns null rather than an empty string when no date is set. Otherwise it formats the date
    // with the pattern given at construction.
    return getValue() == null ? null : getValue().toString(dateFormat);
  }

  //Overriding is optional. The subclasses who need it have to override.
  protected LocalDate getMaxDate(final T content) {
    // Null means no bound. Subclasses override these methods to compute a bound from the content.
    return null;
  }

  protected LocalDate getMinDate(final T content) {
    return null;
  }

  @Override
  protected boolean hasChanges(final T oldValue, final T newValue) {
    // Also true when a bound computed from the old content differs from the bound computed from
    // the new content. Objects.equal treats two nulls as equal, so items without bounds behave
    // like the base check.
    return super.hasChanges(oldValue, newValue) ||
        !Objects.equal(getMinDate(oldValue), getMinDate(newValue)) ||
        !Objects.equal(getMaxDate(oldValue), getMaxDate(newValue));
  }
}
