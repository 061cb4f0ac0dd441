// Part of the in-memory Firestore stand-in (see FirebaseFirestore.kt).
package com.google.firebase.firestore

open class Query internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: Map<String, Any?>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, collectionPath, filters + (field to value))

    /**
     * Delivers synchronously, inside this call and inside each write, unlike Firestore, whose
     * snapshot listeners receive their events asynchronously.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ it.substringBeforeLast('/') == collectionPath }) {
            val matching = firestore.snapshots(collectionPath)
                .filter { snapshot -> filters.all { (field, value) -> snapshot.data?.get(field) == value } }
            listener.onEvent(QuerySnapshot(matching), null)
        }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyMap())

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
