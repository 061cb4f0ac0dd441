/*
 * Immutable record of one child, with an id, a display name and an optional image URL.
 */
package com.obmelor.app.domain.models

data class Child(val id: String, val name: String, val imageUrl: String?)
