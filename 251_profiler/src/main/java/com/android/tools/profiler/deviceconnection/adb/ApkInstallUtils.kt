package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession
import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.utils.ApkInfo
import com.android.tools.profiler.utils.ApkInstallException
import com.android.tools.profiler.utils.ApkInstallKind
import com.android.tools.profiler.utils.ApkInstallOutcome
import com.android.tools.profiler.utils.ApkInstallStep
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Utility functions for installing APKs on a device. Installation failures are thrown as
 * [ApkInstallException].
 */
internal object ApkInstallUtils {
  private val LOG = ProfilerLogManager.getLogger(this::class.java.name)

  /**
   * Installations in progress, keyed by APK and device, so that concurrent
   * [ApkInstallUtils.install] calls for the same APK and device share one job. Everything is
   * guarded by a lock of [ongoingInstalls].
   */
  private val ongoingInstalls =
    Collections.synchronizedMap(mutableMapOf<ApkForDevice, Deferred<ApkInstallOutcome>>())

  /** Install [apkInfo] to the device with [deviceId]. */
  suspend fun install(
    session: AdbSession,
    deviceId: String,
    apkInfo: ApkInfo,
  ): ApkInstallOutcome = coroutineScope {
    // Started lazily so that the job runs only if it wins the map slot below. A losing caller
    // cancels it before it has done anything. Its own scope keeps it running for every caller.
    val newJob: Deferred<ApkInstallOutcome> =
      CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.LAZY) {
        try {
          Installation(session, deviceId, apkInfo).run()
        } catch (e: ApkInstallException) {
          LOG.error(e, e.message)
          throw e
        } finally {
          // Runs on success, failure or cancellation, so a later call for the same APK and device
          // starts a new installation. It relies on data-class equality to find the entry.
          synchronized(ongoingInstalls) { ongoingInstalls.remove(ApkForDevice(deviceId, apkInfo)) }
        }
      }
    var existingJob: Deferred<ApkInstallOutcome>? = null
    synchronized(ongoingInstalls) {
      val apkForDevice = ApkForDevice(deviceId, apkInfo)
      existingJob = ongoingInstalls[apkForDevice]
      if (existingJob == null) {
        ongoingInstalls[apkForDevice] = newJob
        // Stored and started under the same lock, so a second caller either sees this entry or
        // adds its own, never both.
        newJob.start()
      }
    }
    existingJob?.let { job ->
      newJob.cancel()
      return@coroutineScope job.await()
    }
    newJob.await()
  }

  private class Installation(
    val session: AdbSession,
    val deviceId: String,
    val apkInfo: ApkInfo,
  ) {
    private val start = TimeSource.Monotonic.markNow()
    private var kind: ApkInstallKind? = null
    private var previousUninstallFailed = false

    suspend fun run(): ApkInstallOutcome {
      installApk()
      grantPermissions()
      // Every path through installApk that returns normally sets kind.
      return ApkInstallOutcome(checkNotNull(kind), start.elapsedNow(), previousUninstallFailed)
    }

    suspend fun <T> step(step: ApkInstallStep, block: suspend () -> T): T =
      try {
        block()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        val pmInstallErrorCode =
          if (
            step == ApkInstallStep.PM_INSTALL &&
              e is AdbLibUtils.ShellCommandFailedException
          )
            // The error code is only extracted for a failed PM_INSTALL, searching stdout and
            // stderr together.
            PmInstallOutput.errorCode(e.stdout + "\n" + e.stderr)
          else null
        throw ApkInstallException(
          apkInfo,
          step,
          kind,
          previousUninstallFailed,
          start.elapsedNow(),
          pmInstallErrorCode,
          e,
        )
      }

    private suspend fun installApk() {
      val info = step(ApkInstallStep.QUERY_PACKAGE) {
        Adb.getPackageInfo(session, deviceId, apkInfo.packageName)
      }
      // If APK is already installed with the same content on the device, we have nothing to do.
      if (info?.apkPath != null) {
        // The device and host hashes are computed concurrently. The host file is hashed on the IO
        // dispatcher.
        val (deviceHash, hostHash) = step(ApkInstallStep.HASH_CHECK) {
          coroutineScope {
            val deviceHashDeferred = async {
              AdbLibUtils.runShellCommand(session, deviceId, "md5sum -b ${info.apkPath}").trim()
            }
            val hostHashDeferred = async(Dispatchers.IO) { apkInfo.fileOnHostPath.md5() }
            deviceHashDeferred.await() to hostHashDeferred.await()
          }
        }
        if (deviceHash == hostHash) {
          LOG.info("${apkInfo.fileName} already installed with the same APK on device $deviceId")
          kind = ApkInstallKind.SKIPPED_UP_TO_DATE
          return
        }
      }
      // If APK is already installed on the device, uninstall it before installing the new one.
      if (info == null) {
        kind = ApkInstallKind.FRESH
      } else {
        kind = ApkInstallKind.REINSTALL
        // A failed uninstall does not stop the reinstall. It is only recorded in the outcome.
        previousUninstallFailed = !uninstallApk()
      }

      // Push the APK to the device.
      try {
        step(ApkInstallStep.PUSH) {
          AdbLibUtils.sendFile(
            session,
            deviceId,
            apkInfo.fileOnHostPath,
            apkInfo.fileOnDevicePath,
          )
        }

        // Install the pushed APK with the platform PackageManager, and then remove the APK from
        // the device.
        step(ApkInstallStep.PM_INSTALL) {
          // -d allows a version downgrade, and -g grants all runtime permissions.
          val cmd = mutableListOf("pm", "install", "-d", "-g")
          val sdkVersion = Adb.getSdkVersion(session, deviceId)
          // --force-queryable is only added on API 30 and above.
          if (sdkVersion >= AndroidApiLevel(30)) {
            cmd.add("--force-queryable")
          }
          cmd.add(apkInfo.fileOnDevicePath)
          AdbLibUtils.runShellCommand(session, deviceId, cmd.joinToString(" "))
        }
      } finally {
        // NonCancellable ensures the pushed file is removed even when the install is cancelled. A
        // failed removal is only logged, so it never replaces the install result.
        withContext(NonCancellable) {
          try {
            AdbLibUtils.runShellCommand(
              session,
              deviceId,
              "rm -f ${apkInfo.fileOnDevicePath}",
            )
          } catch (e: Exception) {
            LOG.warning(
              "Failed to delete ${apkInfo.fileOnDevicePath} from device " +
                "$deviceId: $e"
            )
          }
        }
      }
      LOG.info("${apkInfo.fileName} installation completed on device $deviceId")
    }

    private suspend fun grantPermissions() {
      coroutineScope {
        // Both grant steps run concurrently, and a failure in one cancels the other.
        awaitAll(
          async { step(ApkInstallStep.GRANT_APPOPS) { appopsPermissions() } },
          async { step(ApkInstallStep.GRANT_PM_PERMISSIONS) { pmPermissions() } },
        )
      }
    }

    /** Uninstall previous apk from the device. Returns true on success. */
    private suspend fun uninstallApk(): Boolean {
      try {
        AdbLibUtils.runShellCommand(session, deviceId, "pm uninstall ${apkInfo.packageName}")
        return true
      } catch (e: CancellationException) {
        throw e
      } catch (err: Exception) {
        LOG.warning("Uninstall of previous ${apkInfo.fileName} failed: $err")
        return false
      }
    }

    suspend fun appopsPermissions() {
      // Returning early skips write-settings when there is nothing to set.
      if (apkInfo.appopsPermissions.isEmpty()) return

      for (permission in apkInfo.appopsPermissions) {
        AdbLibUtils.runShellCommand(
          session,
          deviceId,
          "appops set ${apkInfo.packageName} $permission allow",
        )
      }
      // Settings are persisted once, after all appops are set.
      AdbLibUtils.runShellCommand(session, deviceId, "appops write-settings")
    }

    suspend fun pmPermissions() {
      for (permission in apkInfo.pmPermissions) {
        AdbLibUtils.runShellCommand(
          session,
          deviceId,
          "pm grant ${apkInfo.packageName} $permission",
        )
      }
    }
  }

  /**
   * A pair of the APK and device ID; this class is used as a key for guarding multiple
   * installation requests in [ongoingInstalls].
   */
  private data class ApkForDevice(val deviceId: String, val apkInfo: ApkInfo)
}
