package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File

object LightbuildSyncFileUtils {
  /** Set on a project while a new-project wizard still writes its files: no sync runs until it is cleared. */
  @JvmField
  val NEW_PROJECT_INITIALIZING_KEY: Key<Boolean> = Key.create("lightbuild.new.project.initializing")

  /** The YAML dump of the last sync's model, `.idea/lightbuild/sync.yaml` in the project; null without a base path. */
  fun getLumeSyncFile(project: Project): File? = project.basePath?.let { File(it, ".idea/lightbuild/sync.yaml") }
}
