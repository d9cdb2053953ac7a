package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

/** Where an action put [artifact]; empty until the action ran. */
data class OutputSlot<T : FileSystemType>(val artifact: Artifact<T>, val file: File? = null) {
  fun get(): File? = file
}
