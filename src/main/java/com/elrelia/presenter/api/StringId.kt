/*
 * Keys accepted by LocalisedStrings.string; there is currently one.
 */
package com.elrelia.presenter.api

enum class StringId {
    TimeSlotTitle
}
