// Stand-in for the IDE's device manager window: lists the provisioner's devices with their create, start, stop and delete actions.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceAction
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class DevicesToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val provisioner = project.getService(DeviceProvisionerService::class.java).deviceProvisioner
    val scope = CoroutineScope(Dispatchers.EDT + SupervisorJob())
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    fun button(action: DeviceAction?, run: suspend () -> Unit) =
      action?.presentation?.value?.takeIf { it.enabled }?.let { p ->
        JButton(p.label, p.icon).apply { addActionListener { scope.launch { runCatching { run() } } } }
      }
    fun row(device: DeviceHandle) = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      alignmentX = 0f
      add(JLabel("${device.state.properties.title} (${device.id.identifier}): ${device.state.status}"))
      listOfNotNull(
        button(device.activationAction) { device.activationAction?.activate() },
        button(device.deactivationAction) { device.deactivationAction?.deactivate() },
        (device as? DeletableDeviceHandle)?.takeIf { it.isDeleteEnabled() && !it.state.isTransitioning }
          ?.let { d -> JButton("Delete").apply { addActionListener { scope.launch { runCatching { d.delete(project) } } } } },
      ).forEach(::add)
    }
    scope.launch {
      // Redraws whenever the list or a device's state changes.
      provisioner.devices
        .flatMapLatest { devices -> if (devices.isEmpty()) flowOf(devices) else combine(devices.map { it.stateFlow }) { devices } }
        .collect { devices ->
          panel.removeAll()
          provisioner.plugins.forEach { plugin ->
            button(plugin.createDeviceAction) { plugin.createDeviceAction?.create(panel) }?.let(panel::add)
          }
          devices.forEach { panel.add(row(it)) }
          if (devices.isEmpty()) panel.add(JLabel("No devices"))
          panel.revalidate()
          panel.repaint()
        }
    }
    val content = JPanel(BorderLayout()).apply { add(panel, BorderLayout.NORTH) }
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(content, "Devices", false))
  }
}
