package com.android.studio.ml.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ChooseElementsDialog
import com.intellij.openapi.ui.Messages
import javax.swing.Icon

/**
 * A module of [project] that passes [filter]: the only one, or the one the user picks (the dialog preselects
 * [preferred]). With none, [errorMessage] is shown and the answer is null; so it is when the user cancels.
 */
fun selectModule(
  project: Project,
  preferred: Module? = null,
  filter: (Module) -> Boolean = { true },
  errorMessage: String = "No modules in this project",
  title: String = "Select Module",
): Module? {
  val modules = ModuleManager.getInstance(project).modules.filter(filter)
  return when (modules.size) {
    0 -> {
      Messages.showErrorDialog(project, errorMessage, title)
      null
    }
    1 -> modules.single()
    else -> {
      val ordered = listOfNotNull(preferred?.takeIf { it in modules }) + modules.filter { it != preferred }
      val dialog =
        object : ChooseElementsDialog<Module>(project, ordered, title, null) {
          override fun getItemText(item: Module): String = item.name

          override fun getItemIcon(item: Module): Icon? = null
        }
      dialog.showAndGetResult().firstOrNull()
    }
  }
}

/** A module of [project] that passes [predicate], chosen under [title]. */
fun selectModule(project: Project, title: String, predicate: (Module) -> Boolean): Module? =
  selectModule(project, filter = predicate, title = title)
