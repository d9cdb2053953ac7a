package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/** A value that stands for one file. */
interface FileBackedValue : SkyValue {
  val file: File
}
