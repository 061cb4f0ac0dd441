/*
 * Declares a contract for observing one child by id, with nullable emissions.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.Child
import kotlinx.coroutines.flow.Flow

interface ChildrenRepository {
  fun observeChild(childId: String): Flow<Child?>
}
