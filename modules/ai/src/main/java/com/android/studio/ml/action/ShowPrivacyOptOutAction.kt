package com.android.studio.ml.action

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows the free tier's privacy notice, titled [title]: how the user's data is used and where to opt out. */
class ShowPrivacyOptOutAction(private val coroutineScope: CoroutineScope, private val title: String) : AnAction(title) {
  override fun actionPerformed(e: AnActionEvent) {
    coroutineScope.launch(Dispatchers.EDT) {
      Messages.showMessageDialog(e.project, SmlIjBundle.message("aiplugin.freetier.privacy.notice.text"), title, Messages.getInformationIcon())
    }
  }
}
