// Stand-in for Amplitude Experiment, a feature-flag service that no registry here serves: only the
// members that the app calls. Its flag service holds no flag, so every variant is empty and every
// flag off, until a run or a test serves one with serveFlag.
package com.amplitude.experiment

import android.app.Application
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

object Experiment {
    private val servedFlags = ConcurrentHashMap<String, Map<String, String>>()

    /** The flag service's part: from the next fetch on, the user gets [value] for the flag [key]. */
    fun serveFlag(userId: String, key: String, value: String) {
        servedFlags.merge(userId, mapOf(key to value)) { old, new -> old + new }
    }

    internal fun flagsOf(userId: String?): Map<String, String> = servedFlags[userId].orEmpty()

    @JvmStatic
    fun initializeWithAmplitudeAnalytics(
        application: Application,
        apiKey: String,
        config: ExperimentConfig,
    ): ExperimentClient = ExperimentClient()
}

class ExperimentClient internal constructor() {
    @Volatile
    private var variants = emptyMap<String, Variant>()

    fun fetch(user: ExperimentUser): Future<ExperimentClient> {
        variants = Experiment.flagsOf(user.userId).mapValues { Variant(it.value) }
        return CompletableFuture.completedFuture(this)
    }

    fun variant(key: String): Variant = variants[key] ?: Variant()
}

data class Variant(val value: String? = null) {
    fun isNullOrEmpty(): Boolean = value.isNullOrEmpty()
}

class ExperimentConfig private constructor() {
    class Builder internal constructor() {
        fun fetchTimeoutMillis(fetchTimeoutMillis: Long) = this
        fun automaticFetchOnAmplitudeIdentityChange(automaticFetch: Boolean) = this
        fun retryFetchOnFailure(retryFetchOnFailure: Boolean) = this
        fun debug(debug: Boolean) = this
        fun build() = ExperimentConfig()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class ExperimentUser private constructor(val userId: String?, val userProperties: Map<String, Any?>?) {
    class Builder internal constructor() {
        private var userId: String? = null
        private var userProperties: Map<String, Any?>? = null
        fun userId(userId: String?) = apply { this.userId = userId }
        fun userProperties(userProperties: Map<String, Any?>?) = apply { this.userProperties = userProperties }
        fun build() = ExperimentUser(userId, userProperties)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
