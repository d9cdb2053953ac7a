/*
 * Supplies the IDE's device provisioner framework with a Cuttlefish plugin, built fresh for each
 * project and coroutine scope passed to create.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerFactory
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class CuttlefishDeviceProvisionerFactory() : DeviceProvisionerFactory {
  override fun create(coroutineScope: CoroutineScope, project: Project): DeviceProvisionerPlugin {
    return CuttlefishDeviceProvisionerPlugin(project, coroutineScope)
  }

  /**
   * Hard-coded true; no setting or flag is checked.
   */
  override val isEnabled: Boolean
    get() = true
}
