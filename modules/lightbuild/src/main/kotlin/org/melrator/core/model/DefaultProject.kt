package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.Project
import java.io.File

/** A module of a build, with the plugins the plugin manager applied to it. */
class DefaultProject(override val name: String, override val projectDir: File) : Project {
  val appliedPlugins = mutableListOf<AppliedPlugin>()
}
