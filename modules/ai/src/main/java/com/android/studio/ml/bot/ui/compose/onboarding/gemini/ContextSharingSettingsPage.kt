/*
 * Onboarding page where the user picks how project code is shared as context. The choice lives
 * only in this composable's remembered state and reaches the caller only through onCompleted when
 * Next is pressed.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.ui.compose.onboarding.aida.SimplifiedOnboardingPage3

/** The onboarding's context sharing page: Next, once a mode is chosen, hands it to [onCompleted]. */
@Composable
fun ContextSharingSettingsPage(
  userFriendlyName: String,
  openLink: (String) -> Unit,
  onBack: () -> Unit,
  onCompleted: (ContextSharingMode) -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // Starts at Unknown, so no radio button is selected until the user picks one.
  var mode by remember { mutableStateOf(ContextSharingMode.Unknown) }
  Column(modifier.padding(40.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
    SimplifiedOnboardingPage3(userFriendlyName, mode, openLink, { mode = it }, Modifier.testTag("chat.onboarding.contextSharing.root"))
    // takeIf turns the Next action into null while the mode is Unknown, which makes
    // OnboardingButtonsRow hide Next until a choice is made.
    OnboardingButtonsRow({ onCompleted(mode) }.takeIf { mode != ContextSharingMode.Unknown }, onBack, onCancel)
  }
}
