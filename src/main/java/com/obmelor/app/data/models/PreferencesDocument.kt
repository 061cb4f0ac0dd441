/*
 * Groups bottle amount, type and units with last-bottle, last-nursing and last-side records, all
 * nullable.
 */
package com.obmelor.app.data.models

data class PreferencesDocument(
    val bottleAmount: Double? = null,
    val bottleType: String? = null,
    val bottleUnits: String? = null,
    val lastBottle: LastBottleDocument? = null,
    val lastNursing: LastNursingDocument? = null,
    val lastSide: LastSideDocument? = null
)
