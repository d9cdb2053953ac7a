/*
 * Composes EmptyTimeline off screen with two sample queries and clicks one through synthetic
 * pointer events, collecting what onSendSuggestedQuery receives. Each clickSuggestion call is a
 * whole run: build the scene, advance its clock, find the suggestion by its layout test tag, press
 * and release at its centre, and return the sent list after closing the scene and cancelling its
 * scope.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyServiceImpl
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.tools.adtui.compose.StudioTheme
import com.intellij.openapi.project.ProjectManager
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test

/** The empty timeline drawn off screen: clicking a suggested query sends it, unless suggestions are off. */
class SuggestedQueriesTest {
  private val queries = listOf("Explain coroutines", "Write a unit test")

  /**
   * enabled feeds sampleQueriesEnabled and index picks which suggestion's tag to click; each call
   * owns its scope and scene and releases both before returning.
   */
  private fun clickSuggestion(enabled: Boolean, index: Int): List<String> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val sent = mutableListOf<String>()
    val scene =
      ImageComposeScene(800, 900, Density(1f)) {
        StudioTheme {
          EmptyTimeline(
            userName = "Ada",
            secondLineGreeting = "How can I help?",
            sampleQueries = queries,
            sampleQueriesEnabled = enabled,
            welcomeInformation = null,
            visibilityState = MutableTransitionState(true),
            onSendSuggestedQuery = { sent += it },
            responseMode = ResponseMode.Chat,
            projectProvider = ProjectProvider.wrap(ProjectManager.getInstance().defaultProject),
            bringYourOwnKeyMessage = null,
            releaseChannel = null,
            geminiApiKeyService = GeminiApiKeyServiceImpl(scope),
            studioBotFlags = StudioBotFlags.getInstance(),
          )
        }
      }
    try {
      // Render times are in nanoseconds: a frame at zero, then one two seconds later, so effects
      // started by the first frame have run before bounds are read.
      scene.render(0)
      scene.render(2_000_000_000)
      val tag = LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex(index).root
      // firstNotNullOf throws when no owner holds the tag, so in the disabled case the suggestion
      // must still be drawn, and the test checks that it ignores the click.
      val node = scene.semanticsOwners.firstNotNullOf { find(it.unmergedRootSemanticsNode, tag) }
      val center = node.boundsInRoot.center
      // A move before the press puts the pointer over the node, as a real mouse would.
      scene.sendPointerEvent(PointerEventType.Move, center)
      scene.sendPointerEvent(PointerEventType.Press, center, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
      scene.sendPointerEvent(PointerEventType.Release, center, buttons = PointerButtons(), button = PointerButton.Primary)
      // One more frame, 100 ms later, lets the click's handlers run before the list is read.
      scene.render(2_100_000_000)
      return sent
    } finally {
      scene.close()
      scope.cancel()
    }
  }

  /**
   * Depth-first search of the unmerged semantics for the first node whose TestTag equals tag; null
   * when none does.
   */
  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }

  @Test
  fun `clicking a suggested query sends its text, and with suggestions off nothing is sent`() {
    // Index 1 is "Write a unit test", the second entry of queries.
    assertEquals(listOf("Write a unit test"), clickSuggestion(enabled = true, index = 1))
    assertEquals(emptyList(), clickSuggestion(enabled = false, index = 0))
  }
}
