/*
 * Holds composable lambdas that are created once, as fields of a singleton object, and reused. The
 * first draws a build status line for each Status value, and the second draws a text label.
 */
package com.android.studio.ml.gradle.buildsystem

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.agents.tools.build.Status

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography

internal object ComposableSingletons {
  /**
   * The AnimatedContentScope receiver lets this lambda serve as the content of an AnimatedContent
   * that is keyed on Status.
   */
  val buildStatusContent: @Composable AnimatedContentScope.(currentStatus: Status) -> Unit = @Composable { currentStatus ->
    when (currentStatus) {
      Status.Waiting -> {
        // Waiting is the one in-progress case: a spinner and a one-line text sit 4 dp apart and
        // are centred vertically. A long text is cut off with an ellipsis.
        androidx.compose.foundation.layout.Row(
          verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
          horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        ) {
          org.jetbrains.jewel.ui.component.CircularProgressIndicator()
          org.jetbrains.jewel.ui.component.Text(
            text = "Waiting for build to finish...",
            style = JewelTheme.typography.medium,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
          )
        }
      }
      Status.FinishedSuccessfully -> {
        // The finished states all use ToolIconAndTitle and differ only in icon and text.
        // FinishedWithErrors and Failed share the error icon.
        com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(icons.SmlIconsCompose.success, "Build finished successfully", false, modifier = androidx.compose.ui.Modifier, true)
      }
      Status.FinishedWithErrors -> {
        com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(icons.SmlIconsCompose.error, "Build finished with errors", false, modifier = androidx.compose.ui.Modifier, true)
      }
      Status.Failed -> {
        com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(icons.SmlIconsCompose.error, "Build failed", false, modifier = androidx.compose.ui.Modifier, true)
      }
      Status.Interrupted -> {
        com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(icons.SmlIconsCompose.warning, "Build interrupted", false, modifier = androidx.compose.ui.Modifier, true)
      }
      // Nothing is shown while the status is unknown.
      Status.Unknown -> { }
    }
  }

  /**
   * Because this is a val in an object, every caller gets the same lambda instance.
   */
  val scrollToBottomLabel: @Composable () -> Unit = @Composable {
    org.jetbrains.jewel.ui.component.Text(
        "Scroll to Bottom"
    )
  }
}
