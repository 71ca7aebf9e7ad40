/*
 * Looks up a string by StringId, filling named placeholders from key-value pairs.
 */
package com.elrelia.presenter.api

interface LocalisedStrings {
    fun string(key: StringId, vararg formatArgs: PlaceHolder = arrayOf()): String

    data class PlaceHolder(
        val key: String,
        val value: Any?
    )
}
