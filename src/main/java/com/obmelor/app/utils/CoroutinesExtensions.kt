/*
 * Moves upstream flow work or suspend blocks onto the IO dispatcher or the immediate Main
 * dispatcher, and logs flow errors under one tag before recovering.
 */
package com.obmelor.app.utils

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * flowOn changes only the context of operators upstream of this call; the collector keeps its own
 * context.
 */
fun <T> Flow<T>.onIo(): Flow<T> = this.flowOn(Dispatchers.IO)
/**
 * The immediate dispatcher skips re-dispatching when the code is already on the main thread.
 */
fun <T> Flow<T>.onMain(): Flow<T> = this.flowOn(Dispatchers.Main.immediate)

suspend fun <T> onIo(
    block: suspend CoroutineScope.() -> T
): T = withContext(Dispatchers.IO, block)

suspend fun <T> onMain(
    block: suspend CoroutineScope.() -> T
): T = withContext(Dispatchers.Main.immediate, block)

fun <T> Flow<T>.catchWithLog(
    action: suspend FlowCollector<T>.(Throwable) -> Unit
): Flow<T> = catch {
    Log.e("FlowProcessor", "Error caught in flow", it)
    action(it)
}

/**
 * Widening to T? lets the catch emit null; after an error the flow ends with that single null.
 */
fun <T> Flow<T>.catchReturnNullWithLog(): Flow<T?> = map<T, T?> { it }.catch {
    Log.e("FlowProcessor", "Error caught in flow", it)
    emit(null)
}
