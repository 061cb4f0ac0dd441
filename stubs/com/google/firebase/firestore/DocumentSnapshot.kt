// Part of the in-memory Firestore stand-in (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.gson.Gson

class DocumentSnapshot internal constructor(
    private val id: String,
    internal val data: Map<String, Any?>?,
) {
    fun exists(): Boolean = data != null

    /** Stored fields into the class's fields (nested maps into nested classes), the id into its @DocumentId field. */
    fun <T> toObject(valueType: Class<T>): T? {
        val json = gson.toJsonTree(data ?: return null).asJsonObject
        valueType.declaredFields.firstOrNull { it.isAnnotationPresent(DocumentId::class.java) }
            ?.let { json.addProperty(it.name, id) }
        return gson.fromJson(json, valueType)
    }

    private companion object {
        val gson = Gson()
    }
}
