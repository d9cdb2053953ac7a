/*
 * Toggling isCollapsed animates the content: it expands its height while fading in, and shrinks
 * while fading out. AnimatedVisibility removes the content from composition once the exit
 * animation finishes.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** [content], shown while not [isCollapsed]; it folds away vertically when collapsed. */
@Composable
fun CollapsibleContent(isCollapsed: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // visible is the inverse of the flag, so true hides the content.
  AnimatedVisibility(
    visible = !isCollapsed,
    modifier = modifier,
    enter = expandVertically() + fadeIn(),
    exit = shrinkVertically() + fadeOut(),
  ) {
    content()
  }
}
