// Stand-in for the IDE's com.android.tools.idea.editors.liveedit.LiveEditService: Live Edit changes the code of an app
// running on a device. The stand-in needs an online device of the project's provisioner, has the registered
// transformer rewrite the file as asked and saves it; it compiles and pushes nothing (a device stand-in runs no app).
package com.android.tools.idea.editors.liveedit

import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.run.deployment.liveedit.LiveEditUpdateException
import com.android.tools.idea.run.deployment.liveedit.VibeTransformerProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Service(Service.Level.PROJECT)
class LiveEditService(private val project: Project) {
  /** Changes the file at [filePath] (absolute or relative to the project) as [prompt] asks, for the running app. */
  suspend fun triggerVibeEdit(filePath: String, prompt: String): String {
    val devices = project.service<DeviceProvisionerService>().deviceProvisioner.devices
    val device = withTimeoutOrNull(3000) { devices.first { list -> list.any { it.state.isOnline } } }?.first { it.state.isOnline }
      ?: throw LiveEditUpdateException("Live Edit needs an app running on a device, and no device is connected")
    val path = Path.of(filePath).let { if (it.isAbsolute) it else Path.of(project.basePath ?: "").resolve(filePath) }
    if (!Files.isRegularFile(path)) throw LiveEditUpdateException("File not found: $filePath")
    val transformer = VibeTransformerProvider.EP_NAME.extensionList.firstOrNull()?.createVibeTransformer()
      ?: throw LiveEditUpdateException("No transformer is registered for Live Edit")
    val source = Files.readString(path)
    val changed = transformer.transform(project, path.fileName.toString(), source, prompt)
    if (changed.isBlank() || changed == source) throw LiveEditUpdateException("The change gave no new code for ${path.fileName}")
    Files.writeString(path, changed)
    LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())
    return "Applied the change to ${path.fileName} with Live Edit on ${device.state.properties.title}"
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LiveEditService = project.service()
  }
}
