/*
 * Suspending wrapper that passes its four PhysicalModelValue arguments, in the same order, to
 * applyInitialState unchanged.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.PhysicalModelValue

private suspend fun DevicePoseDialog.runInitialState(
  rotProto: PhysicalModelValue,
  posProto: PhysicalModelValue,
  foldProto: PhysicalModelValue,
  postureProto: PhysicalModelValue,
) {
  applyInitialState(rotProto, posProto, foldProto, postureProto)
}
