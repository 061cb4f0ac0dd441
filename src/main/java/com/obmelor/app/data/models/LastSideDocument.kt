/*
 * Pairs a nullable side string with a nullable Long start.
 */
package com.obmelor.app.data.models

data class LastSideDocument(
    val lastSide: String? = null,
    val start: Long? = null
)
