/*
 * Declares conversion of a stored child document into the Child model.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.ChildDocument
import com.obmelor.app.domain.models.Child

interface ChildMapper {

    fun toDomain(document: ChildDocument): Child
}
