/*
 * Exposes setFoldValueFromUi as a (Float) -> Unit bound to this dialog.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val DevicePoseDialog.updateFoldValueFromUi: (Float) -> Unit
  get() = this::setFoldValueFromUi
