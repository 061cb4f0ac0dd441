/*
 * Maps a Firebase user to Authenticated carrying its uid, or to NotAuthenticated when the user
 * passed in is null.
 */
package com.obmelor.app.domain.mappers

import com.google.firebase.auth.FirebaseUser
import com.obmelor.app.domain.models.Authentication

class AuthenticationMapperImpl : AuthenticationMapper {

    override fun toDomain(firebaseUser: FirebaseUser?): Authentication {
        return if (firebaseUser == null) Authentication.NotAuthenticated
        else Authentication.Authenticated(id = firebaseUser.uid)
    }

}
