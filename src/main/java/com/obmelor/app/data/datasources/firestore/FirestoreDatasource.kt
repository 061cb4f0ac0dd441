/*
 * Contract for path-based Firestore access: live streams of one document, or of a collection
 * filtered on one field equal to a value, plus a one-off read and a partial update.
 */
package com.obmelor.app.data.datasources.firestore

import com.obmelor.app.data.models.FirestoreDocument

import kotlinx.coroutines.flow.Flow

interface FirestoreDatasource {

    fun <T: FirestoreDocument> observeCollectionWithQuery(
        path: String,
        field: String,
        value: Any,
        type: Class<T>
    ): Flow<List<T?>?>

    fun <T: FirestoreDocument> observeDocument(path: String, type: Class<T>) : Flow<T>

    suspend fun <T> getDocument(path: String, clazz: Class<T>) : T

    suspend fun updateDocument(path: String, data: Map<String, Any>)

}
