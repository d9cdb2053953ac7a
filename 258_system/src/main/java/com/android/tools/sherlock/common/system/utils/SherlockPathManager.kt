/*
 * Works out where native tools and plugin files live on disk: an OS directory name and executable
 * suffix chosen from SystemInfo, the plugins directory for an installed IDE, and a sources root
 * when running from a Bazel test or from Studio sources. All members sit on the companion object,
 * so no instance is needed. The getters guard their mode with assert, which only checks when JVM
 * assertions are enabled: pluginsPath expects isRunningFromSources() to be false,
 * resolvePathFromSourcesRoot expects it to be true.
 */
package com.android.tools.sherlock.common.system.utils

import com.android.tools.sherlock.common.system.common.IdeInfo
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.PathUtil
import java.nio.file.Path

class SherlockPathManager {
  companion object {
    private const val SHERLOCK_PLUGIN_ID = "com.google.sherlock"
    private const val ANDROID_PLUGIN_ID = "org.jetbrains.android"
    private const val ROOT_FROM_BUNDLED_SDK = "../../../"
    private const val ROOT_FROM_UNBUNDLED_SDK = "../../../../../../"

    val osDirName: String
      get() = when {
        SystemInfo.isLinux -> "linux-x64"
        SystemInfo.isMac -> {
          // Only arm64 Macs are expected here; with assertions disabled this branch returns
          // "darwin-arm64" without checking.
          assert(SystemInfo.OS_ARCH == "aarch64") { "Mac-x86_64 is not supported" }
          "darwin-arm64"
        }

        SystemInfo.isWindows -> "windows-x64"
        else -> throw IllegalStateException("Unknown operating system")
      }

    val osExeExtension: String
      get() = when {
        // Linux and macOS executables have no suffix, so callers can append this to a base name on
        // every OS.
        SystemInfo.isLinux -> ""
        SystemInfo.isMac -> {
          assert(SystemInfo.OS_ARCH == "aarch64") { "Mac-x86_64 is not supported" }
          ""
        }

        SystemInfo.isWindows -> ".exe"
        else -> throw IllegalStateException("Unknown operating system")
      }

    val pluginsPath: String
      get() {
        assert(!isRunningFromSources()) { "Do NOT call this method when running from sources" }
        // isBundled picks the pre-installed plugins path; otherwise the per-user plugins path is
        // used.
        return if (isBundled()) PathManager.getPreInstalledPluginsPath() else PathManager.getPluginsPath()
      }

    fun isRunningFromSources(): Boolean {
      return isRunningInBazelTest() || isRunningFromStudioSources()
    }

    /**
     * Bazel test mode is detected only by the TEST_WORKSPACE variable being present, whatever its
     * value.
     */
    private fun isRunningInBazelTest() = System.getenv().containsKey("TEST_WORKSPACE")

    /**
     * Returns true only if running Android Studio with a home path inside the prebuilt
     * IntelliJ SDK.
     */
    private fun isRunningFromStudioSources(): Boolean {
      if (IdeInfo.getInstance().isAndroidStudio()) {
        // Converting to forward slashes first lets the single check below also match Windows home
        // paths.
        val home = PathUtil.toSystemIndependentName(PathManager.getHomePath())
        if (home.contains("/prebuilts/studio/intellij-sdk/")) {
          return true
        }
      }
      return false
    }

    /**
     * Resolves a path given relative to the "source" root.
     * Only for use when running from sources!
     */
    fun resolvePathFromSourcesRoot(relativePath: String): Path {
      assert(isRunningFromSources()) { "This method is only for running from sources" }
      // normalize folds the ".." segments of the root, e.g. root "/w" and "tools/x" give
      // "/w/tools/x".
      return Path.of(sourcesRootInternal).resolve(relativePath).normalize()
    }

    private val sourcesRootInternal: String
      get() {
        assert(isRunningFromSources())
        // Both branches choose the same way: a home path inside the prebuilt IntelliJ SDK, in
        // either slash style, means the unbundled layout, otherwise the bundled one.
        return if (isRunningInBazelTest()) {
          if (PathManager.getHomePath().contains("/prebuilts/studio/intellij-sdk/")
            || PathManager.getHomePath().contains("\\prebuilts\\studio\\intellij-sdk\\")
          ) {
            return sourcesRootUnbundled
          }
          else {
            return sourcesRootBundled
          }
        }
        else {
          if (PathManager.getHomePath().contains("/prebuilts/studio/intellij-sdk/")
            || PathManager.getHomePath().contains("\\prebuilts\\studio\\intellij-sdk\\")
          ) {
            sourcesRootUnbundled
          } else {
            sourcesRootBundled
          }
        }
      }

    private fun isBundled(): Boolean {
      return if (IdeInfo.getInstance().isSherlockPlatform()) {
        // A plugin that cannot be found counts as not bundled.
        PluginManagerCore.getPlugin(PluginId.getId(SHERLOCK_PLUGIN_ID))?.isBundled() ?: false
      } else if (IdeInfo.getInstance().isAndroidStudio()) {
        PluginManagerCore.getPlugin(PluginId.getId(ANDROID_PLUGIN_ID))?.isBundled() ?: false
      } else {
        false
      }
    }

    private val sourcesRootBundled: String
      get() = Path.of(PathManager.getHomePath(), ROOT_FROM_BUNDLED_SDK).normalize().toString()

    private val sourcesRootUnbundled: String
      get() {
        var relative = ROOT_FROM_UNBUNDLED_SDK
        // On macOS the root is seven levels above home instead of six.
        relative += if (SystemInfo.isMac) "../" else ""
        return Path.of(PathManager.getHomePath(), relative).normalize().toString()
      }
  }
}
