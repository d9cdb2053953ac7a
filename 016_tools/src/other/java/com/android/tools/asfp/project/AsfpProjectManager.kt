package com.android.tools.asfp.project

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.MalformedConfigException
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.projectConfigPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

/** Central object for accessing ASfP-specific project data. */
@Service(Service.Level.PROJECT)
class AsfpProjectManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<AsfpProjectManager>()
  }

  /**
   * A lazily initialized virtual file instance representing the config file of this project. The
   * configuration file resides at the path given by [projectConfigPath] and contains important
   * metadata for ASfP IntelliJ plugin instances (see [AsfpProjectConfig]). Throws an
   * [IllegalStateException] if the ASfP project configuration file cannot be found.
   */
  val configFile: VirtualFile by lazy {
    // The file is looked up without refreshing the VFS. Once found it is kept for the service's
    // lifetime, while a failed lookup throws and is retried on the next access.
    val configPath = projectConfigPath(project)
    VfsUtil.findFile(configPath, false)
      ?: error(
        "Could not find ASfP project configuration file (.asfp-project) at " +
          "$configPath. Please create a new ASfP project."
      )
  }

  /**
   * An [AsfpProjectConfig] instance which is responsive to changes in its dependencies. It depends
   * on [configFile].
   */
  private val asfpConfigCache: CachedValue<AsfpProjectConfig?> =
    CachedValuesManager.getManager(project).createCachedValue {
      // These notification side effects run only when the cache recomputes after the config file
      // changes, not on every read.
      try {
        deserializeProjectConfig(configFile).also {
          AsfpNotificationManager.getInstance(project).clearOpenConfigNeedsFixingNotifications()
        }
      } catch (e: MalformedConfigException) {
        AsfpNotificationManager.getInstance(project).notifyConfigNeedsFixing()
        null
      }.let {
        // A null result is cached as well, so a malformed file is not reparsed until it changes.
        CachedValueProvider.Result.create(
          it,
          // cache needs to be invalidated when config file is changed
          configFile
        )
      }
    }

  /**
   * Returns an [AsfpProjectConfig] instance which is populated by the manager with contents of the
   * config file. Returns null if the config file is malformed and also notifies the user of the
   * violation.
   */
  val asfpConfig: AsfpProjectConfig?
    get() = asfpConfigCache.value

  /** Returns a map of environment variables taken from the env field in the asfp config file. */
  val environmentVariables: Map<String, String>
    get() = asfpConfig?.env ?: emptyMap()

  /** Returns a list of build flags taken from the flags field in the asfp config file. */
  val buildFlags: List<String>
    get() = asfpConfig?.buildConfig?.flags ?: emptyList()

  /**
   * This throws IllegalStateException when the configuration file cannot be found.
   */
  fun openConfigFile() {
    FileEditorManager.getInstance(project).openFile(configFile)
  }
}
