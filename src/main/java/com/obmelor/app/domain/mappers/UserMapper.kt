/*
 * Declares building a User from its document plus separately supplied child ids.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.UserDocument
import com.obmelor.app.domain.models.User

interface UserMapper {

    fun toDomain(userDocument: UserDocument, childrenIds: List<String>): User
}
