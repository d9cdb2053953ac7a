/*
 * Draws the empty timeline's greeting, which fades in or out through a transition the caller
 * drives with visibilityState. Also builds a URL handler that sends each link of the
 * bring-your-own-key note, with the current project, to that message's own onUrlClick.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.ui.component.Text

/** The empty timeline's two-line welcome ("Hello, <user>" and [secondLineGreeting]), fading in as it becomes visible. */
@Composable
internal fun Greeting(
  userName: String?,
  greetingStyle: TextStyle,
  secondLineGreeting: String,
  secondLineGreetingStyle: TextStyle,
  visibilityState: TransitionState<Boolean>,
) {
  // The transition follows visibilityState's target, so the caller decides when the greeting
  // shows, for example by setting a MutableTransitionState's targetState to true.
  val transition = rememberTransition(visibilityState, "greetingTransition")
  // Alpha moves between 0 and 1 over 300 ms, linearly and with no delay, and runs back to 0 when
  // the target turns false.
  val alpha by transition.animateFloat(transitionSpec = { tween(300, 0, LinearEasing) }, label = "greetingAlpha") { if (it) 1f else 0f }
  Column(Modifier.alpha(alpha).testTag("chat.timeline.content.emptyState.greeting")) {
    // A null or blank name, such as "  ", gives just "Hello".
    Text(if (userName.isNullOrBlank()) "Hello" else "Hello, $userName", style = greetingStyle)
    Spacer(Modifier.height(8.dp))
    Text(secondLineGreeting, style = secondLineGreetingStyle)
  }
}

/** Where the links of the bring-your-own-key note go: to the note's own handler, with the project. */
internal fun bringYourOwnKeyUrlHandler(message: BringYourOwnKeyMessage, projectProvider: ProjectProvider): (String) -> Unit =
  { url -> message.onUrlClick(projectProvider.project, url) }
