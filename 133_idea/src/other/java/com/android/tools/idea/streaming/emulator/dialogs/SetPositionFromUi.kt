/*
 * Exposes setPositionFromUi as a (Vec3) -> Unit bound to this dialog.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val DevicePoseDialog.updatePositionFromUi: (Vec3) -> Unit
  get() = this::setPositionFromUi
