package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The framed panel an onboarding page shows its text and buttons in, its corners rounded by [cornerSize]. */
@Composable
fun OnboardingBox(modifier: Modifier = Modifier, cornerSize: CornerSize = CornerSize(8.dp), content: @Composable () -> Unit) {
  Box(modifier.border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(cornerSize)).padding(16.dp)) {
    content()
  }
}
