/*
 * Builds the sign-in chain when the process starts: the Firebase auth instance wrapped as a
 * datasource, a repository that maps its results, and an interactor handed to DataSyncService,
 * whose initialize is called once here.
 */
package com.obmelor.app

import com.google.firebase.auth.FirebaseAuth
import com.obmelor.app.data.datasources.firebase.FirebaseAuthWrapper
import com.obmelor.app.data.datasources.firebase.FirebaseAuthenticationDatasourceImpl
import com.obmelor.app.data.repositories.AuthenticationRepositoryImpl
import com.obmelor.app.domain.interactors.AuthenticationInteractorImpl
import com.obmelor.app.domain.mappers.AuthenticationMapperImpl
import com.obmelor.app.presentation.services.DataSyncService

class Application : android.app.Application() {

    override fun onCreate() {
        // super.onCreate runs before the chain is built.
        super.onCreate()
        val datasource = FirebaseAuthenticationDatasourceImpl(FirebaseAuthWrapper(FirebaseAuth.getInstance()))
        val repository = AuthenticationRepositoryImpl(datasource, AuthenticationMapperImpl())
        DataSyncService(this, AuthenticationInteractorImpl(repository)).initialize()
    }
}
