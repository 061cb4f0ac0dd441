/*
 * Copies a child document's id, childsName and picture into Child as id, name and imageUrl, one to
 * one.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.ChildDocument
import com.obmelor.app.domain.models.Child

class ChildMapperImpl : ChildMapper {

    override fun toDomain(document: ChildDocument): Child {
        return Child(
            id = document.id,
            name = document.childsName,
            imageUrl = document.picture,
        )
    }
}
