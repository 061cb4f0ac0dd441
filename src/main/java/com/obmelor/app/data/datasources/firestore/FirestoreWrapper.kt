/*
 * Maps slash-separated path strings to Firestore document and collection references, and starts
 * field updates, returning the pending Task for the caller to await.
 */
package com.obmelor.app.data.datasources.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

class FirestoreWrapper(private val firestore: FirebaseFirestore) {

    fun getDocumentReference(path : String): DocumentReference {
        // Firestore requires an even number of path segments here, e.g. users/abc; an odd count
        // throws.
        return firestore.document(path)
    }

    fun getCollectionReference(collectionPath: String): CollectionReference {
        return firestore.collection(collectionPath)
    }

    fun updateDocument(path : String, data : Map<String, Any>) : Task<Void> {
        return firestore.document(path).update(data)
    }

}
