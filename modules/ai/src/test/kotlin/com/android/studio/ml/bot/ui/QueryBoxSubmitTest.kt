/*
 * Draws the chat's QueryBox into an off-screen ImageComposeScene and presses Enter through the
 * scene's key events, recording what onSubmitClick reads from the controller's text field. The
 * controller, the context drawer and the scene share one supervisor scope. The finally block
 * closes the scene, disposes the drawer and cancels the scope whatever the assertions do.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import com.android.studio.ml.DefaultProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.StoredSessionsMetadataState
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.CancellableQueryState
import com.android.studio.ml.bot.ui.compose.timeline.QueryBox
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.adtui.compose.StudioTheme
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The query box as the chat shows it, drawn off screen: Enter sends the query, and an empty query is not sent. */
class QueryBoxSubmitTest {
  @BeforeEach
  fun settingsFolder() {
    // Each test gets a new temporary IDE config folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("ai-settings").toString())
  }

  /**
   * The opt-in covers the KeyEvent constructor that takes a key and an event type.
   */
  @OptIn(InternalComposeUiApi::class)
  private fun enter(down: Boolean) = KeyEvent(Key.Enter, if (down) KeyEventType.KeyDown else KeyEventType.KeyUp)

  @Test
  fun `Enter sends the typed query, and with nothing typed nothing is sent`() {
    val project = ProjectManager.getInstance().defaultProject
    // SupervisorJob keeps a failing child from cancelling the rest of the scope, which the
    // controller and drawer share.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val controller = QueryBoxController.create(project, scope, Dispatchers.Unconfined, Dispatchers.Default)
    // The drawer gets a flow holding a default-constructed session state.
    val drawer = ContextDrawerState(project, MutableStateFlow(SessionInfo(StoredSessionsMetadataState.SessionInfoState())), scope)
    val focus = FocusRequester()
    // Each submit records the text at the moment of the click, so the list shows both how many
    // submits happened and what each sent.
    val sent = mutableListOf<String>()
    val scene =
      ImageComposeScene(600, 300, Density(1f)) {
        StudioTheme {
          QueryBox(
            timeline = NavDestination.Timeline,
            queryBoxController = controller,
            contextDrawerState = drawer,
            agentChangesDrawerState = null,
            responseMode = ResponseMode.Chat,
            isBusyReceiving = false,
            focusRequester = focus,
            onSubmitClick = { sent += controller.queryBoxState.textFieldState.text.toString() },
            onAttachClick = null,
            queryState = CancellableQueryState.Idle,
            projectProvider = ProjectProvider.wrap(project),
            modelProviderFlow = flowOf(null),
            metricsReporter = null,
            productBrandingProvider = DefaultProductBrandingProvider,
          )
        }
      }
    try {
      // Focus can only be requested once the requester is attached by the first render; the second
      // render applies it so key events reach the text field.
      scene.render()
      focus.requestFocus()
      scene.render()

      // A full press and release with the field empty, which must not reach onSubmitClick.
      scene.sendKeyEvent(enter(down = true))
      scene.sendKeyEvent(enter(down = false))
      scene.render()
      assertEquals(emptyList(), sent)

      // setQuery changes state outside composition, so the scene is rendered before Enter for the
      // box to see the new text.
      controller.setQuery("What is a coroutine?")
      scene.render()
      scene.sendKeyEvent(enter(down = true))
      scene.sendKeyEvent(enter(down = false))
      scene.render()
      assertEquals(listOf("What is a coroutine?"), sent)
    } finally {
      // Runs even when an assertion fails, so the scene, drawer and scope do not outlive the test.
      scene.close()
      drawer.dispose()
      scope.cancel()
    }
  }
}
