/*
 * Menu action that starts sign-in: it is visible and enabled only while the current Authenticator
 * state has not authorized, shows an authorize label for a logged-in user and a login label
 * otherwise, and on click launches the login in the scope given at construction.
 */
package com.android.studio.ml.action

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoginToStudioBotAction(private val coroutineScope: CoroutineScope) : AnAction() {
  override fun update(e: AnActionEvent) {
    val authState = Authenticator.current().authenticationState.value
    e.presentation.isEnabledAndVisible = !authState.hasAuthorized
    e.presentation.text =
      when (authState) {
        is AuthState.Authorized -> "" // Should not hit here: action shouldn't be showing.
        is AuthState.LoggedIn -> SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.authorize")
        else -> SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")
      }
  }

  /**
   * update runs on a background thread; it only reads the authenticator state value and sets
   * presentation fields.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // The login runs asynchronously in coroutineScope.
    coroutineScope.launch { Authenticator.current().logIn() }
  }
}
