package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Provides access to canonical Cuttlefish configuration files.
 *
 * Scans the configuration directory (~/.cuttlefish_plugin/configs/) for
 * .pb files and provides methods to load, save, and delete configs.
 */
class CanonicalConfigProvider(
  private val configDir: File = DEFAULT_CONFIG_DIR
) {
  private val logger = Logger.getInstance(CanonicalConfigProvider::class.java)

  /**
   * Loads all available canonical configurations from the directory.
   *
   * @return List of discovered configuration info objects
   */
  fun loadConfigs(): List<CanonicalConfigInfo> {
    if (!configDir.exists()) {
      logger.info("Config directory not found: ${configDir.absolutePath}")
      // A missing directory is created for later saves; it has no configs yet, so the result is
      // empty.
      configDir.mkdirs()
      return emptyList()
    }

    if (!configDir.isDirectory) {
      logger.warn("Config path is not a directory: ${configDir.absolutePath}")
      return emptyList()
    }

    // listFiles() returns null on an I/O error. Only the name suffix is checked, so a directory
    // ending in ".pb" is also listed, and the order is not guaranteed.
    val configFiles = configDir.listFiles { _, name -> name.endsWith(".pb") }
      ?: run {
        logger.warn("Failed to list files in config directory: ${configDir.absolutePath}")
        return emptyList()
      }

    return configFiles.map { file ->
      CanonicalConfigInfo(
        displayName = file.nameWithoutExtension,
        configFile = file
      )
    }
  }

  /**
   * Saves an environment spec to a config file.
   *
   * @param name The name of the config (without extension)
   * @param spec The environment spec protocol buffer
   * @return true if successful, false otherwise
   */
  fun saveConfig(name: String, spec: CvdConfig.EnvironmentSpecification): Boolean {
    // mkdirs() returns false when the directory already exists, so it is only called when the
    // directory is missing.
    if (!configDir.exists() && !configDir.mkdirs()) {
      logger.warn("Failed to create config directory: ${configDir.absolutePath}")
      return false
    }

    val configFile = File(configDir, "$name.pb")

    return try {
      // Opening the stream replaces any existing file with the same name, and use() closes it even
      // when writeTo throws.
      FileOutputStream(configFile).use { output ->
        spec.writeTo(output)
      }
      logger.info("Saved config file: ${configFile.absolutePath}")
      true
    } catch (e: IOException) {
      logger.warn("Failed to write config file: ${configFile.absolutePath}", e)
      false
    }
  }

  /**
   * Deletes a config file.
   *
   * @param name The name of the config (without extension)
   * @return true if successful, false otherwise
   */
  fun deleteConfig(name: String): Boolean {
    val configFile = File(configDir, "$name.pb")

    // A missing file also returns false, the same as a failed delete.
    return if (configFile.exists()) {
      if (configFile.delete()) {
        logger.info("Deleted config file: ${configFile.absolutePath}")
        true
      } else {
        logger.warn("Failed to delete config file: ${configFile.absolutePath}")
        false
      }
    } else {
      logger.warn("Config file not found for deletion: ${configFile.absolutePath}")
      false
    }
  }

  companion object {
    private val DEFAULT_CONFIG_DIR = File(
      System.getProperty("user.home"),
      ".cuttlefish_plugin/configs"
    )
  }
}
