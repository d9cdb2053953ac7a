// Stand-in for sdklib's device provisioner DeviceAction and its presentation.
package com.android.sdklib.deviceprovisioner

import javax.swing.Icon
import kotlinx.coroutines.flow.StateFlow

interface DeviceAction {
  val presentation: StateFlow<Presentation>

  data class Presentation(val label: String, val icon: Icon, val enabled: Boolean)

  /** The presentations a plugin's actions start from. */
  interface DefaultPresentation {
    val createDeviceAction: Presentation
    val createDeviceTemplateAction: Presentation
    val activationAction: Presentation
    val coldBootAction: Presentation
    val bootSnapshotAction: Presentation
    val deactivationAction: Presentation
    val editAction: Presentation
    val deleteAction: Presentation
    val duplicateAction: Presentation
    val wipeDataAction: Presentation
    val showAction: Presentation
    val editTemplateAction: Presentation
    val reservationAction: Presentation
    val templateActivationAction: Presentation
    val repairDeviceAction: Presentation
    val pairDeviceAction: Presentation
    val pairGlassesAction: Presentation
    val unpairGlassesAction: Presentation

    /** The presentation of a create action in this context. */
    fun fromContext(): Presentation = createDeviceAction
  }
}
