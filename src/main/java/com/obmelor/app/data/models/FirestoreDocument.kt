package com.obmelor.app.data.models

// Marker interface for Firestore document models
interface FirestoreDocument
