/*
 * Builds a User from its document, taking the child ids from the caller rather than from the
 * document, and maps the optional subscription.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.SubscriptionDocument
import com.obmelor.app.data.models.UserDocument
import com.obmelor.app.domain.models.Subscription
import com.obmelor.app.domain.models.User
import java.time.Instant

class UserMapperImpl : UserMapper {

    override fun toDomain(userDocument: UserDocument, childrenIds: List<String>): User {
        return User(
            id = userDocument.id,
            childrenIds = childrenIds,
            subscription = userDocument.subscription?.toSubscription(),
        )
    }

    /**
     * Trial start and end are epoch seconds; each stays null when its field is missing.
     */
    private fun SubscriptionDocument.toSubscription(): Subscription {
        return Subscription(
            trialStart = free_trial_time?.let { Instant.ofEpochSecond(it) },
            trialEnd = free_trial_expiration?.let { Instant.ofEpochSecond(it) },
        )
    }

}
