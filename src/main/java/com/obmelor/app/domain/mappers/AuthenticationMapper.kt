/*
 * Declares conversion of a possibly null Firebase user into Authentication.
 */
package com.obmelor.app.domain.mappers

import com.google.firebase.auth.FirebaseUser
import com.obmelor.app.domain.models.Authentication

interface AuthenticationMapper {

    fun toDomain(firebaseUser: FirebaseUser?): Authentication
}
