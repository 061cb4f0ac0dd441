/*
 * Holds user names and email, defaulting empty, an optional subscription, and an @DocumentId id.
 */
package com.obmelor.app.data.models

import com.google.firebase.firestore.DocumentId

data class UserDocument(
    @DocumentId
    val id: String = "",
    val firstname: String = "",
    val lastname: String = "",
    val email: String = "",
    val subscription: SubscriptionDocument? = null
) : FirestoreDocument
