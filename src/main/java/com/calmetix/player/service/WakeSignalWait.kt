package com.calmetix.player.service

import kotlinx.coroutines.CoroutineScope

/** Suspends until a wake signal arrives. */
internal class WakeSignalWait(private val service: PlayerForegroundService) : suspend CoroutineScope.() -> Unit {
    /**
     * The received value is discarded; each invocation waits for one fresh signal.
     */
    override suspend fun invoke(scope: CoroutineScope) { service.wakeSignal.receive() }
}
