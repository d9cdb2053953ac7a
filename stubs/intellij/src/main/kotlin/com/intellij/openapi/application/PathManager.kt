// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.PathManager: the IDE's folders, from the
// system properties idea.home.path, idea.config.path, idea.system.path, idea.log.path and idea.plugins.path.
package com.intellij.openapi.application

object PathManager {
  private val home: String get() = System.getProperty("user.home")

  @JvmStatic fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  @JvmStatic fun getConfigPath(): String = System.getProperty("idea.config.path") ?: "$home/.config/studio-standin"

  @JvmStatic fun getConfigDir(): java.nio.file.Path = java.nio.file.Path.of(getConfigPath())

  @JvmStatic fun getSystemDir(): java.nio.file.Path = java.nio.file.Path.of(getSystemPath())

  @JvmStatic fun getSystemPath(): String = System.getProperty("idea.system.path") ?: "$home/.cache/studio-standin"

  @JvmStatic fun getPluginsPath(): String = System.getProperty("idea.plugins.path") ?: "${getConfigPath()}/plugins"

  @JvmStatic fun getPreInstalledPluginsPath(): String = "${getHomePath()}/plugins"

  /** The jar or class folder [aClass] was loaded from. */
  @JvmStatic fun getJarPathForClass(aClass: Class<*>): String? =
    aClass.protectionDomain?.codeSource?.location?.toURI()?.let { java.io.File(it).path }

  @JvmStatic fun getLogPath(): String = System.getProperty("idea.log.path") ?: "${getSystemPath()}/log"
}
