// Part of the in-memory Firestore stand-in (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it == path }) { listener.onEvent(firestore.snapshot(path), null) }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    /** Merges the fields into the stored document; fails when there is none. */
    fun update(data: Map<String, Any>): Task<Void> {
        val stored = firestore.snapshot(path).data
            ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        firestore.write(path, stored + data)
        return Tasks.forResult(null)
    }

    /** The web app's write: replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path, data)
        return Tasks.forResult(null)
    }
}
