package com.obmelor.app.data.models

// Document for lastBottle entries
data class LastBottleDocument(
    val bottleAmount: Double? = null,
    val bottleType: String? = null,
    val bottleUnits: String? = null,
    val mode: String? = null,
    val offset: Long? = null,
    val start: Long? = null
)
