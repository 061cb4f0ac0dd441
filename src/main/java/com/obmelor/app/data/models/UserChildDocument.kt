package com.obmelor.app.data.models

import com.google.firebase.firestore.DocumentId

// User-Children Junction Document
data class UserChildDocument(
    @DocumentId
    val id: String = "", // Document ID
    val cid: String = "", // Child ID reference
    val uid: String = "", // User ID reference
    val createdAt: Long = 0L // Timestamp when relationship was created
) : FirestoreDocument
