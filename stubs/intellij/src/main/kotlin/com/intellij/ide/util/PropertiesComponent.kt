// Stand-in for the IntelliJ Platform's com.intellij.ide.util.PropertiesComponent: application-wide named values, kept in
// <settings folder>/options/properties.properties.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PropertiesComponent private constructor(private val file: Path) {
  private val properties = Properties().apply {
    if (Files.isRegularFile(file)) Files.newInputStream(file).use { load(it) }
  }

  @Synchronized
  fun getValue(name: String): String? = properties.getProperty(name)

  @Synchronized
  fun getValue(name: String, defaultValue: String): String = properties.getProperty(name) ?: defaultValue

  @Synchronized
  fun setValue(name: String, value: String?) {
    if (value == null) properties.remove(name) else properties.setProperty(name, value)
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { properties.store(it, null) }
  }

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  /** Sets [name] to [value] (dropped when it is [defaultValue]). */
  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, if (value == defaultValue) null else value.toString())

  fun unsetValue(name: String) = setValue(name, null)

  /** A list is kept as its items joined by newlines; an unset one reads as null. */
  fun getList(name: String): List<String>? = getValue(name)?.let { if (it.isEmpty()) emptyList() else it.split('\n') }

  fun setList(name: String, values: Collection<String>?) = setValue(name, values?.joinToString("\n"))

  fun setValues(name: String, values: Array<String>?) = setList(name, values?.toList())

  companion object {
    private val shared by lazy { PropertiesComponent(Path.of(PathManager.getConfigPath(), "options", "properties.properties")) }

    @JvmStatic fun getInstance(): PropertiesComponent = shared

    private val perProject = java.util.concurrent.ConcurrentHashMap<String, PropertiesComponent>()

    /** The project's own properties, kept in its .idea folder. */
    @JvmStatic fun getInstance(project: com.intellij.openapi.project.Project): PropertiesComponent =
      perProject.computeIfAbsent(project.basePath ?: "") { PropertiesComponent(Path.of(it, ".idea", "properties.properties")) }
  }
}
