/*
 * Implements the device provisioner's DefaultPresentation for Cuttlefish with a fixed label and
 * icon per device action. Each Presentation is built once, when the object is first used, and is
 * then shared by every caller. All entries pass true as the third argument.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceAction.DefaultPresentation
import com.android.sdklib.deviceprovisioner.DeviceAction.Presentation
import com.intellij.icons.AllIcons
import icons.StudioIcons

/** Default presentation for common device actions */
object CuttlefishDefaultDeviceActionPresentation : DefaultPresentation {
  override val createDeviceAction: Presentation =
    Presentation("Create", StudioIcons.Common.ADD, true)
  /**
   * Shares the "Create" label and add icon with createDeviceAction, so the two appear the same.
   */
  override val createDeviceTemplateAction: Presentation =
    Presentation("Create", StudioIcons.Common.ADD, true)
  /**
   * templateActivationAction below reuses this same "Start" label and run icon.
   */
  override val activationAction: Presentation = Presentation("Start", StudioIcons.Avd.RUN, true)
  /**
   * Cold boot and snapshot boot use the run icon too and differ from Start only in their labels.
   */
  override val coldBootAction: Presentation = Presentation("Cold Boot", StudioIcons.Avd.RUN, true)
  override val bootSnapshotAction: Presentation =
    Presentation("Boot from Snapshot", StudioIcons.Avd.RUN, true)
  override val deactivationAction: Presentation = Presentation("Stop", StudioIcons.Avd.STOP, true)
  override val editAction: Presentation = Presentation("Edit", StudioIcons.Avd.EDIT, true)
  override val deleteAction: Presentation = Presentation("Delete", StudioIcons.Common.DELETE, true)
  override val duplicateAction: Presentation =
    Presentation("Duplicate", AllIcons.Actions.Copy, true)
  /**
   * Wipe Data reuses the delete icon and is told apart from Delete only by its label.
   */
  override val wipeDataAction: Presentation =
    Presentation("Wipe Data", StudioIcons.Common.DELETE, true)
  override val showAction: Presentation = Presentation("Show", AllIcons.Actions.Show, true)
  /**
   * Shares the "Edit" label and icon with editAction.
   */
  override val editTemplateAction: Presentation = Presentation("Edit", StudioIcons.Avd.EDIT, true)
  override val reservationAction: Presentation =
    Presentation("Reserve", AllIcons.Actions.Resume, true)
  override val templateActivationAction: Presentation =
    Presentation("Start", StudioIcons.Avd.RUN, true)
  override val repairDeviceAction: Presentation =
    Presentation("Repair", StudioIcons.Misc.BUILD_TYPE, true)
  override val pairDeviceAction: Presentation =
    Presentation("Pair", StudioIcons.Avd.PAIR_OVER_WIFI, true)
  override val pairGlassesAction: Presentation = Presentation("Pair Glasses", StudioIcons.Common.LINK, true)
  override val unpairGlassesAction: Presentation = Presentation("Unpair Glasses", StudioIcons.Common.REMOVE, true)
}
