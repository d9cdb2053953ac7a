/*
 * Connects Cuttlefish to the IDE's device provisioning: the factory reports itself enabled and
 * builds a plugin for the given project and coroutine scope.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerFactory
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class CuttlefishDeviceProvisionerFactory : DeviceProvisionerFactory {
  /**
   * This is a constant, so isEnabled() always returns true.
   */
  private val isEnabled = true

  override fun isEnabled(): Boolean {
    return isEnabled
  }

  /**
   * Each call builds a new plugin bound to the caller's project and coroutine scope.
   */
  override fun create(coroutineScope: CoroutineScope, project: Project): DeviceProvisionerPlugin {
    return CuttlefishDeviceProvisionerPlugin(project, coroutineScope)
  }
}
