package com.android.studio.ml.bot.editor.trajectory

import com.intellij.testFramework.LightVirtualFile

class TrajectoryVirtualFile(name: String) : LightVirtualFile(name) {

  // Two trajectory files are the same when their names match.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TrajectoryVirtualFile) return false
    return name == other.name
  }

  /**
   * Matches equals, so hash-based lookups treat files with the same name as one file.
   */
  override fun hashCode(): Int = name.hashCode()
}
