package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text

/** The onboarding's greeting: the assistant of [appNameProvider]'s application. */
@Composable
fun Welcome(appNameProvider: ApplicationNameProvider, onUrlClick: (String) -> Unit = {}) {
  Markdown("## Meet the AI assistant of ${appNameProvider.applicationName}", onUrlClick = onUrlClick)
}

/** What the assistant offers, one line each. */
@Composable
fun BulletPoints() {
  Markdown(
    "* Ask questions about your code and the IDE in the chat\n" +
      "* Get code completions and suggested changes\n" +
      "* Generate commit messages, documentation and tests"
  )
}

/**
 * The sign-in row: the authorized user's name, "Signing in...", or the sign-in button (which [focusRequester] can focus),
 * also offered to a user signed in to the IDE who has not authorized the assistant yet.
 */
@Composable
fun AuthRow(authState: AuthState, onLogInClick: () -> Unit, focusRequester: FocusRequester) {
  when (authState) {
    is AuthState.Authorized ->
      Text("Signed in as ${authState.profileInfo.friendlyName}", Modifier.testTag("chat.onboarding.authentication.signedIn"))
    AuthState.LoggingIn -> Text("Signing in...")
    else ->
      DefaultButton(onLogInClick, Modifier.focusRequester(focusRequester).testTag("chat.onboarding.authentication.authButton")) {
        Text("Sign in")
      }
  }
}

/** The context sharing page: greets [friendlyName] and offers each sharing mode, [contextSharingMode] chosen. */
@Composable
fun SimplifiedOnboardingPage3(
  friendlyName: String,
  contextSharingMode: ContextSharingMode,
  onUrlClick: (String) -> Unit,
  onSelectionChange: (ContextSharingMode) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Markdown("## Hi $friendlyName", onUrlClick = onUrlClick)
    Text("May the assistant use your project's code as context for its answers?")
    for ((mode, label) in listOf(
      ContextSharingMode.AlwaysShare to "Always share context",
      ContextSharingMode.AskPerProject to "Ask for each project",
      ContextSharingMode.NeverShare to "Never share context",
    )) {
      RadioButtonRow(label, contextSharingMode == mode, { onSelectionChange(mode) })
    }
  }
}
