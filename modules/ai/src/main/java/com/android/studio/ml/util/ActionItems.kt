package com.android.studio.ml.util

import com.android.tools.idea.studiobot.ActionItem
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** A button under an answer for [action]: its text (else the error's action [key]); pressing it runs it in [project]. */
fun convertAnActionToActionItem(action: AnAction, key: String, project: Project): ActionItem =
  ActionItem.Button(action.templatePresentation.text ?: key) {
    val dataContext = DataContext { dataId -> if (dataId == CommonDataKeys.PROJECT.name) project else null }
    action.actionPerformed(AnActionEvent.createFromDataContext("StudioBotErrorChunk", null, dataContext))
  }
