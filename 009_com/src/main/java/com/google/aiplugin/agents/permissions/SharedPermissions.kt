/*
 * Defines the fixed set of permissions the agent's tools can ask for, as shared singletons. File
 * permissions come in two families from different factories: ProjectFilePermission for paths in
 * the project and FilePermission for paths outside it. Each one pairs a set of operations with a
 * class of file types, and one extra entry covers sensitive files alone. The other entries are
 * single-purpose permissions for search, URL reading, command execution, MCP and device access.
 * ALL_FILE_PERMISSIONS gathers the file-based entries so callers can handle them as one group.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes

object SharedPermissions {
  /**
   * This is the only file permission here given an explicit default state, so reading
   * non-sensitive project files is approved without asking. The other file entries take whatever
   * default create supplies.
   */
  val READ_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.READ_AND_LIST,
      FileTypes.NON_SENSITIVE,
      title = "Read files in the project",
      description =
        "Allows the agent to read files and list directories in the project",
      defaultState = PermissionState.STATE_APPROVED
    )

  /**
   * Write access is split by file type: NORMAL_ONLY here and NORMAL_AND_EXECUTABLE in the next
   * entry, so executable files such as build scripts need a separate grant.
   */
  val WRITE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_ONLY,
      title = "Write source files in the project",
      description =
        "Allows the agent to write source files in the project " +
          "(and other plain files, but not executable files)"
    )

  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_AND_EXECUTABLE,
      title = "Write executable files in the project",
      description =
        "Allows the agent to write normal and executable files in the project " +
          "(such as build.gradle.kts, and other normal files, such as source files)"
    )

  val DELETE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.DELETE_AND_RENAME,
      FileTypes.NON_SENSITIVE,
      title = "Delete or rename files in the project",
      description = "Allows the agent to delete or rename files in the project"
    )

  val READ_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.READ_AND_LIST,
      FileTypes.NON_SENSITIVE,
      title = "Read files outside the project",
      description =
        "Allows the agent to read files (and list directories) outside the project directory"
    )

  val WRITE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_ONLY,
      title = "Write source files outside the project",
      description =
        "Allows the agent to write source files (and other plain files, but not executable files) " +
          "outside the project directory"
    )

  val WRITE_EXECUTABLE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_AND_EXECUTABLE,
      title = "Write executable files outside the project",
      description =
        "Allows the agent to write normal and executable files outside the project directory"
    )

  val DELETE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.DELETE_AND_RENAME,
      FileTypes.NON_SENSITIVE,
      title = "Delete or rename files outside the project",
      description =
        "Allows the agent to delete or rename normal files outside the project directory"
    )

  /**
   * This is the only entry built with SENSITIVE_ONLY and FileOperations.ALL. The other file
   * entries use NON_SENSITIVE or NORMAL_* types instead.
   */
  val SENSITIVE_FILES_PERMISSION =
    FilePermission.create(
      FileOperations.ALL,
      FileTypes.SENSITIVE_ONLY,
      title = "Access sensitive files",
      description =
        "Allows the agent to access (read, write, delete or rename) sensitive files " +
          "(such as .keystore, ~/.ssh/, etc.)"
    )

  /**
   * No defaultState is passed, so SimplePermission's constructor default STATE_ASK applies, as it
   * does for DEVICE_ACCESS.
   */
  val GOOGLE_SEARCH_PERMISSION =
    SimplePermission(
      id = "google.search",
      displayName = "Google Search",
      hint = "Allow the agent to perform Google searches",
      icon = BasicToolIcon.SEARCH,
    )

  val READ_URL_PERMISSION =
    UrlPermission(
      id = "read.url",
      displayName = "Read URL",
      hint = "Allow the agent to read content from a URL"
    )

  val EXECUTE_PERMISSION =
    ExecutePermission(
      id = "execute",
      displayName = "Execute Command",
      hint = "Allow the agent to execute a command"
    )

  /**
   * Unlike the other simple permissions here, MCP use starts approved.
   */
  val USE_MCP_PERMISSION =
    SimplePermission(
      id = "mcp.use",
      displayName = "Use MCP",
      hint = "Allow the agent to access an MCP server",
      icon = BasicToolIcon.MCP,
      defaultState = PermissionState.STATE_APPROVED,
    )

  val DEVICE_ACCESS =
    SimplePermission(
      id = "device.access",
      displayName = "Access devices",
      hint = "Allow the agent to run commands on connected devices (adb)",
      icon = BasicToolIcon.EXECUTE,
    )

  /**
   * Holds the nine file permissions in declaration order. The search, URL, execute, MCP and device
   * permissions are left out.
   */
  val ALL_FILE_PERMISSIONS: List<Permission> =
    listOf(
      READ_PROJECT_FILE_PERMISSION,
      WRITE_PROJECT_FILE_PERMISSION,
      WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
      DELETE_PROJECT_FILE_PERMISSION,
      READ_FILE_PERMISSION,
      WRITE_FILE_PERMISSION,
      WRITE_EXECUTABLE_FILE_PERMISSION,
      DELETE_FILE_PERMISSION,
      SENSITIVE_FILES_PERMISSION,
    )
}
