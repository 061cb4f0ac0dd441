/*
 * Wraps timer state with an id that Firestore fills via @DocumentId.
 */
package com.obmelor.app.data.models

import com.google.firebase.firestore.DocumentId

data class SleepTimerDocument(
    @DocumentId
    val id: String = "",
    val timer: TimerDataDocument = TimerDataDocument()
) : FirestoreDocument
