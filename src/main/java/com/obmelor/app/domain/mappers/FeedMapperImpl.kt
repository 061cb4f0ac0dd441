/*
 * Turns a feed document into Feed by mapping its optional prefs section. Last bottle, last nursing
 * and last side each go through their own extension converter, and shared helpers turn stored
 * numbers into Instants and stored strings into enums. Nothing here throws on missing data: every
 * absent or unrecognised value becomes null.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.data.models.FeedDocument
import com.obmelor.app.data.models.LastBottleDocument
import com.obmelor.app.data.models.LastNursingDocument
import com.obmelor.app.data.models.LastSideDocument
import com.obmelor.app.domain.models.Feed
import java.time.Instant

class FeedMapperImpl : FeedMapper {

    override fun toDomain(document: FeedDocument): Feed {
        // A null prefs makes all three sections null, while id is still copied.
        val prefs = document.prefs
        return Feed(
            id = document.id,
            lastBottle = prefs?.lastBottle?.toDomainLastBottle(),
            lastNursing = prefs?.lastNursing?.toDomainLastNursing(),
            lastSide = prefs?.lastSide?.toDomainLastSide()
        )
    }

    private fun LastBottleDocument.toDomainLastBottle(): Feed.LastBottle {
        return Feed.LastBottle(
            bottleAmount = bottleAmount,
            bottleType = bottleType,
            bottleUnits = bottleUnits,
            mode = mode.toModeOrNull(),
            offset = offset.toInstantOrNull(),
            start = start.toInstantOrNull()
        )
    }

    private fun LastNursingDocument.toDomainLastNursing(): Feed.LastNursing {
        return Feed.LastNursing(
            duration = duration,
            leftDuration = leftDuration,
            rightDuration = rightDuration,
            offset = offset.toInstantOrNull(),
            mode = mode.toModeOrNull(),
            start = start.toInstantOrNull()
        )
    }

    private fun LastSideDocument.toDomainLastSide(): Feed.LastSide {
        return Feed.LastSide(
            lastSide = lastSide.toSideOrNull(),
            start = start.toInstantOrNull()
        )
    }

    /**
     * Values are read as epoch seconds, so 60 becomes one minute after the Unix epoch; null stays
     * null.
     */
    private fun Long?.toInstantOrNull(): Instant? {
        return if (this != null) Instant.ofEpochSecond(this) else null
    }

    private fun String?.toModeOrNull(): Feed.Mode? {
        // Matching ignores case, so "Bottle" and "BREAST" both map; any other text, or null, gives
        // null.
        return when (this?.lowercase()) {
            "bottle" -> Feed.Mode.BOTTLE
            "breast" -> Feed.Mode.BREAST
            else -> null
        }
    }

    private fun String?.toSideOrNull(): Feed.Side? {
        return when (this?.lowercase()) {
            "left" -> Feed.Side.LEFT
            "right" -> Feed.Side.RIGHT
            else -> null
        }
    }

}
