// Stand-in for the IDE's device provisioner service: one DeviceProvisioner per project, over the registered factories' plugins.
package com.android.tools.idea.deviceprovisioner

import com.android.adblib.AdbSession
import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.android.sdklib.deviceprovisioner.PhysicalDeviceProvisionerPlugin
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Service(Service.Level.PROJECT)
class DeviceProvisionerService(project: Project) : Disposable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val deviceProvisioner =
    DeviceProvisioner(
      scope,
      AdbSession.fromSettings(scope),
      // As the IDE's provisioner does, the physical device plugin takes the devices no registered plugin claims.
      DeviceProvisionerFactory.EP_NAME.extensionList.filter { it.isEnabled }.map { it.create(scope, project) } +
        PhysicalDeviceProvisionerPlugin(scope),
    )

  override fun dispose() = scope.cancel()
}
