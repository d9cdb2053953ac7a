/*
 * Base of the serializable permission states, with shared SimplePermissionState constants for each
 * decision and list helpers in which a single "*" entry stands for every file or value.
 */
package com.google.aiplugin.agents.permissions

import java.io.File

sealed class PermissionState {
  abstract fun toSerializedString(): String

  companion object {
    @JvmName("isAllFilesIn")
    fun isAllFiles(files: List<File>): Boolean = files.isAllFiles()

    @JvmName("isAllMatchIn")
    fun isAllMatch(values: List<String>): Boolean = values.isAllMatch()

    fun List<File>.isAllFiles(): Boolean = size == 1 && this[0].path == "*"

    fun List<String>.isAllMatch(): Boolean = size == 1 && this[0] == "*"

    val STATE_ASK = SimplePermissionState(PermissionDecision.ASK)
    val STATE_APPROVED = SimplePermissionState(PermissionDecision.APPROVED)
    val STATE_DENIED = SimplePermissionState(PermissionDecision.DENIED)
  }
}
