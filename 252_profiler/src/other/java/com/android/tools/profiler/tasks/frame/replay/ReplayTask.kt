package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.addToGlobalSetting

/** A task to run when replaying .gfxr on a device. */
interface ReplayTask {
  /** The human-friendly name of this replay task. */
  val name: String

  /** Prepare the device for the specified task. */
  suspend fun setupDevice(device: ReplayDevice) {}

  /** Perform cleanup or conversion tasks after the application has finished running. */
  suspend fun onApplicationOver(device: ReplayDevice) {}

  /**
   * Declared again without a body so every task must override it; each one shown returns its name.
   */
  override fun toString(): String

  /**
   * A replay task to enable the Vulkan Validation Layer.
   */
  class ValidationLayer : ReplayTask {
    override val name = "ValidationLayer"

    override suspend fun setupDevice(device: ReplayDevice) {
      // Two settings go together: which layer to load, and the package it is loaded into.
      device.connection.addToGlobalSetting("gpu_debug_layers", "VK_LAYER_KHRONOS_validation")
      device.connection.addToGlobalSetting("gpu_debug_layer_app", "com.lunarg.gfxreconstruct.replay")
    }

    override fun toString(): String {
      return name
    }
  }

  /**
   * A replay task to enable the DebugMarker layer.
   */
  class DebugMarkerLayer : ReplayTask {
    override val name = "DebugMarkerLayer"

    override suspend fun setupDevice(device: ReplayDevice) {
      device.connection.addToGlobalSetting("gpu_debug_layers", "VK_LAYER_GOOGLE_DebugMarker")
      device.connection.addToGlobalSetting("gpu_debug_layer_app", "com.google.androidperformanceanalyzer")
    }

    override fun toString(): String {
      return name
    }
  }

  /**
   * A replay task to enable the RenderDoc capture layer.
   */
  class RenderDocLayer : ReplayTask {
    override val name = "RenderDocLayer"

    override suspend fun setupDevice(device: ReplayDevice) {
      // Delete existing captures so that we don't accumulate a large number of them in
      // the GFXR application's directory.
      val userId = device.connection.getCurrentUser()
      // Capture files are listed and deleted per user, so the current user is looked up first.
      deleteCaptures(device.connection, userId)
      device.connection.addToGlobalSetting("gpu_debug_layers", "VK_LAYER_RENDERDOC_Capture")
      device.connection.addToGlobalSetting("gpu_debug_layer_app", "com.google.androidperformanceanalyzer")
    }

    override fun toString(): String {
      return name
    }

    companion object {
      const val CAPTURE_FILE_PATTERN = "files/gfxrecon_renderdoc_capture*.rdc"

      /**
       * Deletes every file matching CAPTURE_FILE_PATTERN in the replay package for that user.
       * Nothing happens when none match.
       */
      suspend fun deleteCaptures(connection: DeviceConnection, userId: String) {
        connection
          .listPackageFiles("com.lunarg.gfxreconstruct.replay", CAPTURE_FILE_PATTERN, userId)
          .forEach {
            connection.deletePackageFile("com.lunarg.gfxreconstruct.replay", it, userId)
          }
      }
    }
  }

  /**
   * A replay task that will put the device in a fixed performance mode state.
   */
  class FixedPerformanceMode : ReplayTask {
    override val name = "FixedPerformanceMode"

    override suspend fun setupDevice(device: ReplayDevice) {
      // This is the only task here that undoes its setup. The layer tasks leave their global
      // settings in place.
      device.connection.setFixedPerformanceMode(true)
    }

    /**
     * Turns fixed performance mode back off once the app ends, so the device is not left pinned.
     */
    override suspend fun onApplicationOver(device: ReplayDevice) {
      device.connection.setFixedPerformanceMode(false)
    }

    override fun toString(): String {
      return name
    }
  }
}
