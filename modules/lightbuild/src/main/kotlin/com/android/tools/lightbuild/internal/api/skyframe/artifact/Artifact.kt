package com.android.tools.lightbuild.internal.api.skyframe.artifact

/** A named output of an action, of file system type [T]. */
data class Artifact<T : FileSystemType>(val name: String, val type: T)
