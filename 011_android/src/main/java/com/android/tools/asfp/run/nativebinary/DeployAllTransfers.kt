/*
 * Deploys every transfer spec at once, launching one child coroutine per spec. Each child is a
 * DeployTransferAction sharing the same semaphore, adb session, device selector and chmod flag.
 */
package com.android.tools.asfp.run.nativebinary

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class DeployAllTransfers(
    private val transfers: List<NativeBinaryDebugLauncher.Companion.TransferSpec>,
    private val semaphore: Semaphore,
    private val adbSession: AdbSession,
    private val selector: DeviceSelector,
    private val binaryNeedsChmod: AtomicBoolean,
) {
    suspend fun run() {
        // coroutineScope makes run return only after every child finishes. A failure in one child
        // cancels its siblings and is rethrown here, and an empty list returns at once.
        coroutineScope {
            for (transfer in transfers) {
                launch {
                    DeployTransferAction(
                            semaphore,
                            adbSession,
                            selector,
                            transfer,
                            binaryNeedsChmod,
                        )
                        .run()
                }
            }
        }
    }
}
