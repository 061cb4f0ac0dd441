package com.obmelor.app.data.models

// Document for lastNursing entries
data class LastNursingDocument(
    val duration: Long = 0L,
    val leftDuration: Long = 0L,
    val rightDuration: Long = 0L,
    val offset: Long? = null,
    val mode: String? = null,
    val start: Long? = null
)
