/*
 * Backs PreferencesStorage with one private SharedPreferences file, so all keys share one
 * namespace.
 */
package com.obmelor.app.data.datasources.preferences

import android.content.Context
import android.content.SharedPreferences

class PreferencesStorageImpl(context: Context) : PreferencesStorage {

  private val prefs: SharedPreferences =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  override fun getString(key: String): String? {
    // The null default makes a missing key come back as null.
    return prefs.getString(key, null)
  }

  override fun putString(key: String, value: String) {
    // apply() persists asynchronously, but a read right after still sees the new value in memory.
    prefs.edit().putString(key, value).apply()
  }

  override fun remove(key: String) {
    prefs.edit().remove(key).apply()
  }

  private companion object {
    const val PREFERENCES_NAME = "huckleberry_native_storage"
  }
}
