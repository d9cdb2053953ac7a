/*
 * Checks that cvd can be run, shows the creation dialog, and provisions the chosen device on the
 * IO dispatcher. The dialog's callback stores the chosen config in a local variable.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createDeviceFlow(plugin: CuttlefishDeviceProvisionerPlugin) {
    var cuttlefishDeviceConfig: CuttlefishDeviceConfig? = null

    if (!CommandUtils.isCommandAvailable("cvd")) {
        Messages.showWarningDialog(plugin.project, "cvd command is not available. Please make sure it is installed.", "Missing Cuttlefish tools.")
        return
    }
    val createCfDialog = CreateCuttlefishDeviceDialog(plugin.project) { cfg ->
        cuttlefishDeviceConfig = cfg
        plugin.logger.debug("Cuttlefish config: $cuttlefishDeviceConfig")
    }
    // Provisioning runs only when the dialog is confirmed and its callback set a config.
    // Cancelling skips it.
    if (createCfDialog.showAndGet() && cuttlefishDeviceConfig != null) {
        // Runs the blocking provisioning work on the IO pool, off the calling thread.
        withContext(Dispatchers.IO) {
            provisionCuttlefishDevice(plugin, cuttlefishDeviceConfig!!)
        }
    }
}
