/*
 * Footer shared by the onboarding pages: a caller passes null for an action that is unavailable,
 * and that button is left out rather than disabled.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The onboarding pages' footer: Cancel, Back and Next, each shown only when its action is given. */
@Composable
fun OnboardingButtonsRow(
  onNextClick: (() -> Unit)?,
  onBackClick: (() -> Unit)?,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // Whatever subset of buttons is shown, they keep the order Cancel, Back, Next from left to
  // right, and the test tags let UI tests find each one.
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    onCancelClick?.let { OutlinedButton(it, Modifier.testTag("chat.onboarding.scaffold.cancelButton")) { Text("Cancel") } }
    onBackClick?.let { OutlinedButton(it, Modifier.testTag("chat.onboarding.scaffold.backButton")) { Text("Back") } }
    // Next is the only default-styled button.
    onNextClick?.let { DefaultButton(it, Modifier.testTag("chat.onboarding.scaffold.nextButton")) { Text("Next") } }
  }
}
