package com.android.tools.lightbuild.internal.api.skyframe.artifact

/** What an artifact is on disk. */
sealed interface FileSystemType {
  object RegularFile : FileSystemType

  object Directory : FileSystemType
}
