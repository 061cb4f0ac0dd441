// Part of the in-memory Firestore stand-in (see FirebaseFirestore.kt).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Marks the field that receives the document's id. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId
