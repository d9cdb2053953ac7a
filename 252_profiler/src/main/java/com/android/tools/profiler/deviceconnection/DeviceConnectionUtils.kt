package com.android.tools.profiler.deviceconnection

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Adds a value to a comma-separated global setting on the device.
 *
 * @param setting The global setting key to modify
 * @param value The value to add to the setting
 */
suspend fun DeviceConnection.addToGlobalSetting(setting: String, value: String) {
  val currentValue = getGlobalSetting(setting)

  val values = mutableListOf<String>()
  // A literal "null" or blank value means unset; splitting "" would give one empty entry and write
  // ",a" instead of "a".
  if (currentValue != "null" && currentValue.isNotBlank()) {
    currentValue.split(",").forEach {
      // Existing copies are dropped so the value appears once, at the end: adding "b" to "a,b,c"
      // gives "a,c,b".
      if (it != value) {
        values += it
      }
    }
  }

  setGlobalSetting(setting, (values + value).joinToString(","))
}

/**
 * Removes a value from a comma-separated global setting on the device.
 *
 * @param setting The global setting key to modify
 * @param value The value to remove from the setting
 */
suspend fun DeviceConnection.removeFromGlobalSetting(setting: String, value: String) {
  val currentValue = getGlobalSetting(setting)

  val values = mutableListOf<String>()
  if (currentValue != "null" && currentValue.isNotBlank()) {
    currentValue.split(",").forEach {
      if (it != value) {
        values += it
      }
    }
  }

  // Removing the last entry, e.g. "a" from "a", writes an empty string; the key is not deleted.
  setGlobalSetting(setting, values.joinToString(","))
}

/**
 * Restores a global setting to its original value, deleting it if the original value was "null".
 *
 * @param key The global setting key to restore
 * @param originalValue The original value to restore, or "null" to delete the setting
 */
suspend fun DeviceConnection.restoreGlobalSetting(key: String, originalValue: String) {
  if (originalValue == "null") {
    deleteGlobalSetting(key)
  }
  else {
    setGlobalSetting(key, originalValue)
  }
}

object DeviceConnectionUtils {

  const val PROXY_DIR = "/data/local/tmp/"

  /**
   * Validates a package file path to prevent traversal attacks.
   *
   * Accepts relative paths like "cache" or "files/log.txt" but rejects absolute paths like "/etc/passwd" and path traversal attempts like
   * "../secret".
   *
   * @param path the path to validate (relative or nested relative path)
   * @throws IllegalArgumentException if the path contains invalid sequences
   */
  @JvmStatic
  fun validatePackagePath(path: String) {
    // Reject absolute paths
    if (path.startsWith("/")) {
      throw IllegalArgumentException("Absolute path is not allowed in package path: $path")
    }

    // Check path segments for traversal
    val segments = path.split('/', '\\')
    // Only whole ".." segments are rejected, after splitting on both separators. "a/../b" and
    // "a\..\b" fail, while "..cfg" and an empty path pass.
    if (segments.any { it == ".." }) {
      throw IllegalArgumentException("Path traversal sequence '..' is not allowed in package path: $path")
    }
  }

  /**
   * Get the absolute path for a package file in the Android file system for a given package name and user id.
   * The relative path is validated with [validatePackagePath] first.
   */
  @JvmStatic
  fun getAbsolutePackagePath(packageName: String, userId: String, relativePath: String): String {
    validatePackagePath(relativePath)
    val basePath = "/data/user/$userId/$packageName"
    // An empty relative path resolves to the package's base directory itself, e.g.
    // "/data/user/0/com.example".
    return if (relativePath.isEmpty()) basePath else "$basePath/$relativePath"
  }

  /**
   * Use an intermediate temp file path in "/data/local/tmp" to pull a file from a package's private data directory
   * and save to the specified host file path for durable access.
   * The file is copied out of the package by [DeviceConnection.copyFileFromPackage].
   */
  @JvmStatic
  suspend fun pullPackageFile(connection: DeviceConnection, packageName: String, userId: String, devicePackageFilePath: String, hostFilePath: Path, deleteSourceFile: Boolean = true) {
    // A random name keeps concurrent transfers from colliding in the shared PROXY_DIR.
    val proxyTempDevicePath = PROXY_DIR + UUID.randomUUID()
    try {
      // 1. copy from package sandbox to temp proxy location
      connection.copyFileFromPackage(packageName, devicePackageFilePath, proxyTempDevicePath, userId)

      // 2. pull from temp proxy location to host
      connection.pullFile(proxyTempDevicePath, hostFilePath)
    } finally {
      // NonCancellable lets the device cleanup calls still suspend and run when the caller was
      // cancelled. Without it they would fail at once and leave files behind.
      withContext(NonCancellable) {
        // 3. cleanup intermediate temp file on the device
        try {
          connection.deleteFile(proxyTempDevicePath)
        }
        catch (e: Exception) {
          // A cleanup failure is swallowed so it cannot hide an exception from steps 1 or 2.
          // Cancellation is still passed on.
          if (e is CancellationException) throw e
          // ignore cleanup failure of temporary proxy file
        }

        // 4. cleanup source file on the device (if requested)
        if (deleteSourceFile) {
          try {
            connection.deletePackageFile(packageName, devicePackageFilePath, userId)
          }
          catch (e: Exception) {
            if (e is CancellationException) throw e
            // ignore cleanup failure of source file
          }
        }
      }
    }
  }

  /**
   * Use an intermediate temp file path in "/data/local/tmp" to push a durable host file path to a package's private data directory.
   * The file is copied into the package by [DeviceConnection.copyFileToPackage].
   */
  @JvmStatic
  suspend fun pushPackageFile(
    connection: DeviceConnection,
    hostFilePath: Path,
    packageName: String,
    userId: String,
    devicePackageFilePath: String,
    deleteProxyFile: Boolean = true
  ) {
    val proxyTempDevicePath = PROXY_DIR + UUID.randomUUID()
    try {
      // 1. push host file to temp proxy location on the device
      connection.pushFile(hostFilePath, proxyTempDevicePath)

      // 2. copy from temp proxy location to the package sandbox
      connection.copyFileToPackage(proxyTempDevicePath, packageName, devicePackageFilePath, userId)
    } finally {
      // When false, the proxy copy stays in PROXY_DIR, even after a failure.
      if (deleteProxyFile) {
        withContext(NonCancellable) {
          // 3. cleanup intermediate temp file on the device (if configured)
          try {
            connection.deleteFile(proxyTempDevicePath)
          }
          catch (e: Exception) {
            if (e is CancellationException) throw e
            // ignore cleanup failure of temporary proxy file
          }
        }
      }
    }
  }

  /**
   * Reads the contents of a text file stored in a package's private data directory
   * by first copying it to a local proxy directory on the device.
   *
   * @param connection The DeviceConnection instance.
   * @param packageName The name of the package that owns the file in its private data directory.
   * @param filePathInPackageData The path to the file within the package's private data.
   * @param maxRetries The maximum number of retries if pulling the file fails.
   * @param retryDelayMs The delay in milliseconds between retries.
   * @return The content of the file as a String.
   * @throws Exception if the file cannot be copied after all retries.
   */
  @JvmStatic
  suspend fun readPackageFile(
    connection: DeviceConnection,
    packageName: String,
    filePathInPackageData: String,
    userId: String,
    maxRetries: Int = 1, // Default to 1 retry
    retryDelayMs: Long = 0L // Default to no delay
  ): String {
    val tempHostFile = Files.createTempFile("package_file", null)

    try {
      // This makes maxRetries + 1 attempts in total: the default of 1 gives 2 attempts, and 0
      // gives a single attempt.
      for (attempt in 1..maxRetries + 1) {
        var pulled = false
        // This is reset on each attempt, so only the last attempt's failure becomes the cause.
        var lastException: Exception? = null
        try {
          // The source is kept because reading must not remove the file from the package.
          pullPackageFile(connection, packageName, userId, filePathInPackageData, tempHostFile, deleteSourceFile = false)
          pulled = true
        }
        catch (e: Exception) {
          // Cancellation ends the loop at once instead of counting as a failed attempt.
          if (e is CancellationException) throw e
          lastException = e
        }

        if (pulled) {
          return Files.readString(tempHostFile)
        }
        // There is no delay after the final attempt; it throws straight away.
        if (attempt <= maxRetries) {
          delay(retryDelayMs)
        }
        else {
          // All retries failed
          throw Exception("Failed to read content of $filePathInPackageData via proxy after ${maxRetries + 1} attempts", lastException)
        }
      }

      // The loop always returns or throws, so this only satisfies the String return type.
      error("Unreachable")
    }
    finally {
      // The host temp file is removed on success, failure and cancellation alike. Its content has
      // already been read on the success path.
      Files.deleteIfExists(tempHostFile)
    }
  }

  /**
   * Appends a value to a colon-separated [String] setting at Global Api Level ([Settings.Global])
   * ONLY IF the value is not already present.
   * Preserves existing settings that aren't the target [value] AND adds it to the end of the list.
   * If the target is already in the setting, do nothing.
   */
  @JvmStatic
  suspend fun addToGlobalSetting(connection: DeviceConnection, setting: String, value: String) {
    val trimmedValue = value.trim()
    if (trimmedValue.isEmpty()) {
      // Nothing to add
      return
    }

    val currentValue = connection.getGlobalSetting(setting)
    // Entries are trimmed and empty ones dropped, so " a::b " becomes [a, b]. Any write-back
    // stores this normalized form.
    val values = (if (currentValue == "null") "" else currentValue).split(':')
      .map { it.trim() }
      .filter { it.isNotEmpty() }

    if (trimmedValue in values) {
      // Target is already present, nothing to do
      return
    }
    // For example, "a:b" plus "c" gives "a:b:c", with the new value last.
    val newValue = (values + trimmedValue).joinToString(":")
    connection.setGlobalSetting(setting, newValue)
  }

  /**
   * Restores a Global Api Level ([Settings.Global]) [key] to its [originalValue].
   */
  @JvmStatic
  suspend fun restoreGlobalSetting(connection: DeviceConnection, key: String, originalValue: String) {
    // An empty original is treated as "setting was absent", so the key is deleted rather than set
    // to "".
    if (originalValue.isNotEmpty()) {
      connection.setGlobalSetting(key, originalValue)
    }
    else {
      connection.deleteGlobalSetting(key)
    }
  }

  /**
   * Removes a value from a colon-separated [String] setting at Global Api Level ([Settings.Global]).
   * Preserves other existing settings.
   * If the target [value] is ALREADY absent, do nothing.
   * If it is the last existing value in the setting, deletes the setting.
   */
  @JvmStatic
  suspend fun removeFromGlobalSetting(connection: DeviceConnection, setting: String, value: String) {
    val trimmedValue = value.trim()
    if (trimmedValue.isEmpty()) {
      return
    }

    val currentValue = connection.getGlobalSetting(setting)
    val values = currentValue.split(':')
      .map { it.trim() }
      .filter { it.isNotEmpty() }

    if (trimmedValue !in values) {
      return
    }

    // Every occurrence is removed, including duplicates, so "a:b:a" minus "a" gives "b".
    val remaining = values.filter { it != trimmedValue }

    if (remaining.isNotEmpty()) {
      // Update the setting with the other existing values
      val newValue = remaining.joinToString(":")
      connection.setGlobalSetting(setting, newValue)
    }
    else {
      // Was the last one. Delete the setting.
      connection.deleteGlobalSetting(setting)
    }
  }
}
