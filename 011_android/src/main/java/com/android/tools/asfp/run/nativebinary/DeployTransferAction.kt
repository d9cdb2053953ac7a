/*
 * Pushes one local file to the device while holding a semaphore permit. It raises the shared chmod
 * flag when an executable transfer reports a push or a mode mismatch.
 */
package com.android.tools.asfp.run.nativebinary

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class DeployTransferAction(
    private val semaphore: Semaphore,
    private val adbSession: AdbSession,
    private val selector: DeviceSelector,
    private val transfer: NativeBinaryDebugLauncher.Companion.TransferSpec,
    private val binaryNeedsChmod: AtomicBoolean,
) {
    suspend fun run() {
        // The permit limits how many transfers sharing this semaphore run at the same time.
        semaphore.withPermit {
            val pushedOrModeMismatch =
                NativeBinaryDebugLauncher.syncSendIfChanged(
                    adbSession,
                    selector,
                    transfer.localPath,
                    transfer.remotePath,
                    transfer.executable,
                )
            // The flag is only ever set here, never cleared, so one such executable among many
            // transfers leaves it raised.
            if (transfer.executable && pushedOrModeMismatch) binaryNeedsChmod.set(true)
        }
    }
}
