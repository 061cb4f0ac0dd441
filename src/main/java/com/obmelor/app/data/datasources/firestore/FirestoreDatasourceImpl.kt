/*
 * Adapts Firestore's callback and Task APIs to coroutines. Snapshot listeners are wrapped in
 * callbackFlows that detach when the collector cancels, and one-shot reads and updates suspend via
 * await. Paths are turned into references through FirestoreWrapper. In the flows, listener errors
 * and missing documents are logged under TAG and produce no emission, while getDocument throws
 * instead.
 */
package com.obmelor.app.data.datasources.firestore

import android.util.Log

import com.obmelor.app.data.models.FirestoreDocument

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreDatasourceImpl(
    private val firestoreWrapper: FirestoreWrapper,
) : FirestoreDatasource {

    /**
     * Each document snapshot is converted to clazz and sent; every failed check returns early, so
     * the flow only emits successfully mapped documents.
     */
    override fun <T: FirestoreDocument> observeDocument(path: String, clazz: Class<T>) : Flow<T> = callbackFlow {
        val firestoreDocument = firestoreWrapper.getDocumentReference(path)
            .addSnapshotListener { snapshot, e ->
                if(e != null) {
                    Log.e(TAG, "There was an error when tried to receive a document", e)
                    return@addSnapshotListener
                }
                if(snapshot == null) {
                    Log.e(TAG, "The document with this path=$path is null")
                    return@addSnapshotListener
                }

                // A snapshot of a deleted or never-created document is non-null but reports
                // exists() as false.
                if(!snapshot.exists()) {
                    Log.e(TAG, "The document with this path=$path is null")
                    return@addSnapshotListener
                }

                val document = snapshot.toObject(clazz)

                if(document == null) {
                    Log.e(TAG, "The document with this path=$path is null")
                    return@addSnapshotListener
                }

                trySend(document)
            }

        awaitClose {
            firestoreDocument.remove()
        }
    }

    override fun <T: FirestoreDocument> observeCollectionWithQuery(
        collectionPath: String,
        field: String,
        value: Any,
        clazz: Class<T>
    ): Flow<List<T?>?> = callbackFlow {
        val collectionRef = firestoreWrapper.getCollectionReference(collectionPath)
        val query = collectionRef.whereEqualTo(field, value)

        // Each snapshot sends the full current result set, not just the changes, so a query that
        // matches nothing sends an empty list.
        val registration = query.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.e(TAG, "Error observing collection $collectionPath", e)
                return@addSnapshotListener
            }
            if (snapshot == null) {
                Log.e(TAG, "Snapshot is null for collection $collectionPath")
                return@addSnapshotListener
            }

            val documents = snapshot.documents.mapNotNull { document ->
                document.toObject(clazz)
            }
            // The result of trySend is ignored, so a send to a full or closed channel is silently
            // lost.
            trySend(documents)
        }

        awaitClose {
            registration.remove()
        }
    }


    override suspend fun <T> getDocument(path: String, clazz: Class<T>): T { 
        // Suspends until the one-time fetch completes; a failed Task makes await throw.
        val snapshot = firestoreWrapper.getDocumentReference(path).get().await()
        val document = snapshot.toObject(clazz)

        // A missing or unconvertible document becomes an IllegalStateException, so callers never
        // receive null.
        if(!snapshot.exists() || document == null) {
            error("The document with this path=$path is null")
        }

        return document
    }

    override suspend fun updateDocument(path: String, data: Map<String, Any>) {
        // update changes only the given fields and fails if the document does not exist; await
        // rethrows that failure.
        firestoreWrapper.updateDocument(path, data).await()
    }

    companion object {
        private const val TAG = "FirestoreDatasource"
    }

}
