package com.obmelor.app.data.models

import com.google.firebase.firestore.DocumentId

// Type-safe Firestore document models
data class FeedDocument(
    @DocumentId val id: String = "",
    val prefs: PreferencesDocument? = null,
    val timer: FeedTimerDataDocument? = null
) : FirestoreDocument
