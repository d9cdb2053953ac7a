/*
 * Action that turns a typed Cloud project id into the saved Cloud project for the signed-in user's
 * email and then notifies its caller.
 */
package com.google.tools.intellij.aiplugin.action

import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages

/** Asks the signed-in user for the Google Cloud project to use and keeps it in the settings, then runs [onSelected]. */
class SelectGcpProjectAction(text: String, private val onSelected: () -> Unit) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    // With no signed-in user there is no email to resolve the project with, so nothing happens.
    val email = Authenticator.current().loggedInUser?.email ?: return
    // The dialog is titled with the action's own text; cancelling returns null and ends the
    // action.
    val projectId =
      Messages.showInputDialog(e.project, SmlIjBundle.message("aipligin.onboarding.gcpProject.intro.selectProject.subtext.markdown"), templateText ?: "", null)
        ?: return
    // Surrounding blanks are dropped before lookup; if no project is found, nothing is saved and
    // onSelected does not run.
    cloudProjectFromProjectId(projectId.trim(), email)?.let {
      AiPluginSettingsProvider.getInstance().updateCaicProject(it)
      onSelected()
    }
  }
}
