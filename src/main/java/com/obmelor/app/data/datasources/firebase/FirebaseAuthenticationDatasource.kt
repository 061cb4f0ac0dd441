/*
 * Contract for reading the signed-in user either once or as a stream of changes.
 */
package com.obmelor.app.data.datasources.firebase

import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.flow.Flow

interface FirebaseAuthenticationDatasource {

    fun observeAuthentication() : Flow<FirebaseUser?>

    val currentUser: FirebaseUser?

}
