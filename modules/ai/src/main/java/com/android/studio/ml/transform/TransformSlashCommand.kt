package com.android.studio.ml.transform

/** A slash command that runs a transform of the open file (e.g. `/doc`), as the transform service offers it. */
interface TransformSlashCommand {
  /** The command's name as typed after the slash. */
  val title: String
}
