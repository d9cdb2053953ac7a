/*
 * Action that starts sign-in off the UI thread and calls its callback once sign-in returns.
 */
package com.google.tools.intellij.aiplugin.action

import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Signs the user in through the [Authenticator], then runs [onLoggedIn]. */
class LoginAction(private val onLoggedIn: () -> Unit) : AnAction(SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")) {
  override fun actionPerformed(e: AnActionEvent) {
    // A new scope per click, tied to no component, so the sign-in outlives the panel that fired
    // it.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
      Authenticator.current().logIn()
      // Runs only after logIn returns; if logIn throws, the callback is skipped.
      onLoggedIn()
    }
  }
}
