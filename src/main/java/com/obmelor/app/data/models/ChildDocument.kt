package com.obmelor.app.data.models

import com.google.firebase.firestore.DocumentId

// Type-safe Firestore model for children
data class ChildDocument(
    @DocumentId val id: String = "",
    val childsName: String = "",
    val gender: String? = null,
    val color: String = "",
    val picture: String? = null,
    val morningCutoff: Int? = null,
    val nightStart: Int? = null,
    val createdAt: Long = 0L
) : FirestoreDocument
