package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon

/** The product's logo at the top of the AI plug-in's onboarding pages. */
@Composable
fun GeminiOnboardingLogo(modifier: Modifier = Modifier) {
  Icon(key = SmlIconsCompose.Logo, contentDescription = null, modifier = modifier.size(48.dp).testTag("GeminiOnboardingLogo"))
}
