package com.obmelor.app.domain.models

/**
 * Who is signed in: a user with this id, or nobody.
 */
sealed interface Authentication {
    data class Authenticated(val id: String) : Authentication

    data object NotAuthenticated : Authentication
}
