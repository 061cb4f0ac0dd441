package com.obmelor.app.data.datasources.firestore

/**
 * File-private and separate from the companion TAG in FirestoreDatasourceImpl.
 */
private const val TAG = "FirestoreDatasource"
