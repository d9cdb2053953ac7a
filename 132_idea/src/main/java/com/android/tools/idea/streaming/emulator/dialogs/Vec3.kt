package com.android.tools.idea.streaming.emulator.dialogs

/** A three-component sensor value, such as a magnetic field in microtesla. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
  companion object {
    val ZERO = Vec3(0f, 0f, 0f)
  }
}
