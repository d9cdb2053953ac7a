/*
 * Onboarding page that shows the privacy text from the resource bundle, filled in with the user's
 * name and the application name, above the shared footer buttons.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import org.jetbrains.jewel.markdown.Markdown

/** The onboarding's privacy page for a free user: how the assistant handles [userFriendlyName]'s data; Next goes on. */
@Composable
fun AidaPrivacyPolicyPage(
  userFriendlyName: String,
  appNameProvider: ApplicationNameProvider,
  openLink: (String) -> Unit,
  onBack: () -> Unit,
  onCompleted: () -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  Column(modifier.padding(40.dp).testTag("chat.onboarding.privacyPolicy.root"), verticalArrangement = Arrangement.spacedBy(20.dp)) {
    // Links in the markdown are passed to openLink; this page does not open them itself.
    Markdown(
      SmlBundle.message("sml.studiobot.onboarding.privacy.policy.markdown", userFriendlyName, appNameProvider.applicationName),
      onUrlClick = openLink,
    )
    // Next is always shown here, since onCompleted is not nullable; Cancel appears only when
    // onCancel is given.
    OnboardingButtonsRow(onCompleted, onBack, onCancel)
  }
}
