/*
 * Supplies the IDE with a Cuttlefish device provisioner plugin; the factory always reports itself
 * enabled.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerFactory
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class CuttlefishDeviceProvisionerFactory : DeviceProvisionerFactory {

    private val isEnabled: Boolean = true

    override fun isEnabled(): Boolean = isEnabled

    /**
     * Each call builds a new plugin, passing the project and scope in the reverse of this method's
     * parameter order.
     */
    override fun create(coroutineScope: CoroutineScope, project: Project): DeviceProvisionerPlugin =
        CuttlefishDeviceProvisionerPlugin(project, coroutineScope)

}
