/*
 * Ties each live-update timer feature to a fixed string key, which is exposed through key.
 */
package com.obmelor.app.domain.models

enum class FeatureName(val key: String) {
    SLEEP_LIVE_ACTIVITY("android_live_updates_sleeptimer_v2"),
    LAST_FEED_LIVE_ACTIVITY("android_live_updates_lastfedtimer"),
    NURSING_LIVE_ACTIVITY("android_live_updates_nursingtimer"),

}
