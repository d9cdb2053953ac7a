package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.utils.OperationResult
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each operation returns its outcome through OperationResult, with a String describing any
 * failure.
 */
interface CuttlefishDeviceManager {

    suspend fun fleet(): OperationResult<CvdFleet, String>
    suspend fun create(cuttlefishDeviceConfig: CuttlefishDeviceConfig): OperationResult<CvdGroup, String>
    suspend fun delete(instanceGroup: String): OperationResult<Unit, String>
    suspend fun start(groupName: String, instanceName: String): OperationResult<Unit, String>
    suspend fun stop(instanceGroup: String, instanceName: String): OperationResult<Unit, String>
}

/**
 * Suspends until the process terminates and returns its exit code.
 */
internal suspend fun OSProcessHandler.awaitExit(): Int = suspendCancellableCoroutine { continuation ->
    val resumed = AtomicBoolean(false)
    val listener = object : ProcessListener {
        override fun startNotified(event: ProcessEvent) {}

        override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

        override fun processTerminated(event: ProcessEvent) {

            // Clean up the listener since it is no longer necessary.
            removeProcessListener(this)

            // Resume the coroutine with the process' exit code.
            if (resumed.compareAndSet(false, true) && continuation.isActive)
                // Skip resuming if the coroutine was already cancelled.
                continuation.resume(event.exitCode)

        }

    }

    // Add the listener to the process handler.
    addProcessListener(listener)

    // The process may have ended before the listener was added, so its exit code is read here.
    if (isProcessTerminated) {
        exitCode?.let { code ->
            removeProcessListener(listener)
            if (resumed.compareAndSet(false, true) && continuation.isActive) continuation.resume(code)
        }
    }

    // Cancelling the waiting coroutine also kills the process, unless it is already stopping or
    // stopped.
    continuation.invokeOnCancellation {
        // Clean up the listener since it is no longer necessary.
        removeProcessListener(listener)

        // If the process is already dead or dying, there's nothing to do.
        if (!isProcessTerminating && !isProcessTerminated)
            destroyProcess()

    }

}
