/*
 * Declares a per-id flow of a child that may emit null.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.Child
import kotlinx.coroutines.flow.Flow

interface ChildrenInteractor {
    fun observeChild(id: String): Flow<Child?>
}
