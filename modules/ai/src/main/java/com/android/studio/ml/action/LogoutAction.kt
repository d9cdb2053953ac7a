/*
 * Both visibility and sign-out go through Authenticator.current(), looked up on each call rather
 * than kept, so the action follows whichever authenticator is current then.
 */
package com.android.studio.ml.action

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Signs the user out (in [coroutineScope]); shown only while someone is signed in. */
class LogoutAction(private val coroutineScope: CoroutineScope) :
  AnAction(SmlBundle.message("sml.completion.statusBarWidget.logoutAction.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = Authenticator.current().isLoggedIn
  }

  override fun actionPerformed(e: AnActionEvent) {
    // logOut is a suspend call, so it is launched in the given scope and actionPerformed returns
    // at once.
    coroutineScope.launch { Authenticator.current().logOut() }
  }
}
