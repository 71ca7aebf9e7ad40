/*
 * Wraps a comparator so that one chosen value always sorts first and every other pair keeps the
 * wrapped order.
 */
package com.wellavan.services;

import android.support.v4.util.ObjectsCompat;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LowestValueComparator<T> implements Comparator<T> {

    private final T bottomValue;
    private final Comparator<T> trueComparator;

    LowestValueComparator(@Nonnull T bottomValue, @Nonnull Comparator<T> comparator) {
        this.bottomValue = Objects.requireNonNull(bottomValue);
        this.trueComparator = Objects.requireNonNull(comparator);
    }

    @Override
    public int compare(@Nullable final T o1, @Nullable final T o2) {
        int comparison = trueComparator.compare(o1, o2);

        // Elements the wrapped comparator finds equal stay equal even when they match the bottom
        // value.
        if (comparison == 0) {
            return comparison;
        }

        // Example with bottom "DE": compare("DE", "AT") gives -1 although "DE" is greater than
        // "AT", and compare("AT", "DE") gives 1.
        if (ObjectsCompat.equals(o1, bottomValue)) {
            return -1;
        }

        if (ObjectsCompat.equals(o2, bottomValue)) {
            return 1;
        }

        return comparison;
    }
}
