/*
 * Turns FirebaseAuth's auth-state callbacks into a Flow of the current user, with null meaning
 * signed out; currentUser is a plain one-off read.
 */
package com.obmelor.app.data.datasources.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class FirebaseAuthenticationDatasourceImpl(private val firebaseAuthWrapper: FirebaseAuthWrapper) :
    FirebaseAuthenticationDatasource {

    override fun observeAuthentication(): Flow<FirebaseUser?> = callbackFlow {
        // FirebaseAuth calls this right after registration and on each sign-in or sign-out, so a
        // collector gets the current user first.
        val authStateListener = FirebaseAuth.AuthStateListener { auth ->
            trySend(auth.currentUser)
        }

        firebaseAuthWrapper.addAuthenticationListener(authStateListener)

        // Suspends until the collector cancels, then detaches the listener so it does not outlive
        // the flow.
        awaitClose {
            firebaseAuthWrapper.removeAuthenticationListener(authStateListener)
        }
    }

    override val currentUser: FirebaseUser?
        get() = firebaseAuthWrapper.currentUser

}
