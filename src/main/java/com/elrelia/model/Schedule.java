/*
 * Recurrence choices for a product; Product parsing falls back to ONCE.
 */
package com.elrelia.model;

public enum Schedule {
    ONCE, WEEKLY, FORTNIGHTLY, MONTHLY
}
