/*
 * Abstracts a string-only key-value store that callers read, write and delete by key.
 */
package com.obmelor.app.data.datasources.preferences

interface PreferencesStorage {
  fun getString(key: String): String?
  fun putString(key: String, value: String)
  fun remove(key: String)
}
