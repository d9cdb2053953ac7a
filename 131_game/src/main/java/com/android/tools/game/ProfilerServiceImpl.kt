package com.android.tools.game

import com.android.tools.game.protos.StartProfilingRequest
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.profilers.AndroidProfilerToolWindow
import com.android.tools.idea.profilers.PreferredProcessInfo
import com.android.tools.idea.project.AndroidNotification
import com.android.tools.idea.transport.TransportService
import com.android.tools.profiler.proto.Transport
import com.android.tools.profilers.ProfilerClient
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import icons.StudioIcons
import java.time.Duration

class ProfilerServiceImpl : ProfilerService {

  private val windowWrappers = mutableMapOf<String, CommonWindowWrapper>()

  private val windows = mutableMapOf<Project, AndroidProfilerToolWindow>()
  private val windowIdToProject = mutableMapOf<String, Project>()

  private var initialized = false

  override fun createWindow(windowId: String, project: Project): CommonWindowWrapper {
    tryInitializeProfilerServices()
    val application = ApplicationManager.getApplication()
    application.invokeAndWait {
      // One profiler window per project; several window ids can share it.
      val window = windows.computeIfAbsent(project) {
        AndroidProfilerToolWindow(NoopToolWindowWrapper(), project)
      }
      val icon = StudioIcons.Shell.Toolbar.PROFILER
      val frame = FakeToolWindow(project, "Android Studio Profiler", icon, window.profilersPanel)
      val windowWrapper = CommonWindowWrapper(windowId, frame).also {
        // Closing removes only the wrapper; the project mapping and the cached profiler window
        // stay.
        it.addWindowCloseListener { windowWrappers.remove(windowId) }
      }
      AndroidNotification.setFallbackNotificationDestination(project, frame)
      windowIdToProject[windowId] = project
      windowWrappers[windowId] = windowWrapper
    }
    // invokeAndWait runs the block before returning, so the entry for windowId is present here.
    return windowWrappers[windowId]!!
  }

  /**
   * This implementation matches the request to the profiler window with the request's window id and
   * starts profiling the chosen process of the requested device.
   */
  override fun startProfiler(request: StartProfilingRequest) {
    tryInitializeProfilerServices()
    // Windows are identified by a unique id but internally profiler windows
    // are keyed by project, retrieve the project associated with the window by identifier.
    val project = windowIdToProject[request.windowId]
        ?: throw Status.INVALID_ARGUMENT.withDescription("Window '${request.windowId}' cannot be found.").asRuntimeException()

    val profilerWindow = windows[project]
        ?: throw Status.INVALID_ARGUMENT.withDescription("Project '$project' cannot be found.").asRuntimeException()

    val profilers = profilerWindow.profilers
        ?: throw Status.INTERNAL.withDescription("Cannot initialize profilers.").asRuntimeException()

    val targetDevice = profilers.devices.firstOrNull { it.serial == request.serialNumber }
        ?: throw Status.INVALID_ARGUMENT.withDescription("Device ${request.serialNumber} cannot be found.").asRuntimeException()

    // Use device time to calculate the earliest launch time of the process, given a time on the host
    // that is sent in the request.
    val deviceTimeNs = getDeviceTimeNs(targetDevice.deviceId)
    val hostTimeMs = System.currentTimeMillis()
    // Shifts the host-side start bound onto the device clock. Example: startLaterThanMs is 2000 ms
    // before hostTimeMs, so the offset is -2,000,000,000 ns and the bound is device time 2 s ago;
    // processes started earlier are not chosen.
    val processLaunchTimeMinBoundNs = Duration.ofMillis(request.startLaterThanMs - hostTimeMs).toNanos() + deviceTimeNs

    profilerWindow.profile(
        PreferredProcessInfo(
            AndroidProfilerToolWindow.getDeviceDisplayName(targetDevice.manufacturer, targetDevice.model, targetDevice.serial),
            request.applicationId,
            { process -> process.startTimestampNs >= processLaunchTimeMinBoundNs }
        ).also {
            // Runs while the argument is built, so the map is cleared before profile() is invoked.
            profilers.deviceProcessMap.clear()
        }
    )
  }

  private fun getDeviceTimeNs(deviceId: Long): Long {
    val profilerClient = ProfilerClient(TransportService.channelName)
    return try {
      val timestampNs = profilerClient.transportClient.getCurrentTime(
          Transport.TimeRequest.newBuilder().setStreamId(deviceId).build()).timestampNs
      timestampNs
    } catch (e: StatusRuntimeException) {
      // Transport errors are reported to the caller as INTERNAL, with the original as the cause.
      throw Status.INTERNAL.withCause(e).asRuntimeException()
    }
  }

  private fun tryInitializeProfilerServices() {
    if (initialized) return
    // Service requires adb is correctly set to initialize the client and connect to devices.
    val command = AdbPath.get()
    try {
      AdbService.getInstance().getDebugBridge(command).get()
    } catch (e: Exception) {
     // Any failure while obtaining the debug bridge is reported as UNKNOWN.
     throw Status.UNKNOWN.withDescription("Failed to start profiler: ${e.message}").asRuntimeException()
    }
    // Set only after the debug bridge is obtained, so a failed attempt is retried on the next
    // call.
    initialized = true
  }
}
