// Stand-in for Firebase Auth's signed-in user (see FirebaseAuth.kt).
package com.google.firebase.auth

class FirebaseUser(val uid: String)
