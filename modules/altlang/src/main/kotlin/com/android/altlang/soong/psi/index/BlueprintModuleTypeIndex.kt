package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.openapi.project.Project

/** The project's Blueprint modules by type, read from every Android.bp under the project folder. */
class BlueprintModuleTypeIndex {
  object Util {
    /** The names of the modules of [moduleType] (e.g. "apex"), sorted. */
    fun getModuleNamesByType(project: Project, moduleType: String): List<String> =
      BlueprintFiles.all(project).flatMap { file -> file.moduleDefs.filter { it.moduleType.text == moduleType }.mapNotNull { it.nameValue } }
        .distinct().sorted()
  }
}
