package com.obmelor.app.data.models

// Simple data class approach with no-argument constructor
data class SimpleChildDocument(
    val cid: String,
    val nickname: String
) {
    // No-argument constructor defaulting both fields to empty strings
    constructor() : this("", "")
}
