// Stand-in for Cloud Firestore, a server that no registry here serves: a small working replacement
// that keeps the documents in memory and tells listeners of each change. Only the members that the
// app calls, plus DocumentReference.set for the web app's part.
package com.google.firebase.firestore

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    private class Watch(val covers: (String) -> Boolean, val deliver: () -> Unit)

    private val documents = ConcurrentHashMap<String, Map<String, Any?>>()
    private val watches = CopyOnWriteArrayList<Watch>()

    fun document(path: String) = DocumentReference(this, path)

    fun collection(path: String) = CollectionReference(this, path)

    internal fun snapshot(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path])

    internal fun snapshots(collectionPath: String) =
        documents.keys.filter { it.substringBeforeLast('/') == collectionPath }.sorted().map(::snapshot)

    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data
        watches.filter { it.covers(path) }.forEach { it.deliver() }
    }

    /** Delivers the current state at once, then again after each write to a covered path. */
    internal fun listen(covers: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration {
        val watch = Watch(covers, deliver)
        watches.add(watch)
        deliver()
        return ListenerRegistration { watches.remove(watch) }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
