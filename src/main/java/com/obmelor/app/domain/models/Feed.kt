/*
 * Models the latest feeding state as one record. It holds separate optional snapshots of the last
 * bottle, the last nursing session and the last breast side, and they share the nested Mode and
 * Side enums.
 */
package com.obmelor.app.domain.models

import java.time.Instant

data class Feed(
    val id: String,
    val lastBottle: LastBottle?,
    val lastNursing: LastNursing?,
    val lastSide: LastSide?
) {
    data class LastBottle(
        val bottleAmount: Double?,
        val bottleType: String?,
        val bottleUnits: String?,
        val mode: Mode?,
        val offset: Instant?,
        val start: Instant?
    )

    data class LastNursing(
        val duration: Long,
        val leftDuration: Long,
        val rightDuration: Long,
        val offset: Instant?,
        val mode: Mode?,
        val start: Instant?,
    )

    data class LastSide(
        val lastSide: Side?,
        val start: Instant?,
    )

    enum class Mode {
        BOTTLE,
        BREAST
    }

    enum class Side {
        LEFT,
        RIGHT
    }
}
