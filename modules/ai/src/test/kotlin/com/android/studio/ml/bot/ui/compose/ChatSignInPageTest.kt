/*
 * Composes the whole ChatToolWindow off screen on a newly opened project and drives it with the
 * real login service, polling with waitFor until the wanted state shows. The first test logs
 * everyone out, waits for the sign-in page, clicks its Sign in button and waits until the page is
 * gone and a user is logged in. The second registers an extra onboarding through the project's
 * ComposeChatToolWindowController before composing, then waits for the window's navigation
 * callback to ask for the timeline.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.tools.adtui.compose.StudioTheme
import com.google.gct.login2.GoogleLoginService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

/** The chat window as the sign-in stand-in decides: signed out it shows the sign-in page, whose Sign in brings the chat; an onboarding started from the chat comes back to it. */
class ChatSignInPageTest {
  /**
   * Runs in the constructor, and JUnit Jupiter makes a new instance per test by default, so each
   * test gets its own config and system folders before touching the application.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
  }

  @Test
  fun `signed out the chat window shows the sign-in page, and Sign in brings the chat`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // Starting signed out is what makes the window show the sign-in page.
    GoogleLoginService.getInstance().logOutAllUsers()
    val scene = ImageComposeScene(900, 800, Density(1f)) {
      StudioTheme { ChatToolWindow(ComposeChatTimelineController::class, NavDestination.Timeline, project, {}) }
    }
    try {
      // The page may appear only after several frames, hence polling rather than a single render.
      waitFor(scene) { find(scene, "chat.login.loginPage") != null }
      val signIn = assertNotNull(find(scene, "chat.onboarding.authentication.authButton"), "the Sign in button")
      val at = signIn.boundsInRoot.center
      scene.sendPointerEvent(PointerEventType.Move, at)
      scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
      scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
      // Passes only when the page has left the semantics tree and the login service reports a
      // logged-in user.
      waitFor(scene) { find(scene, "chat.login.loginPage") == null && GoogleLoginService.getInstance().isLoggedIn() }
    } finally {
      scene.close()
      // Signed in again as at start, the assistant not authorized.
      GoogleLoginService.getInstance().logOutAllUsers()
      GoogleLoginService.getInstance().logIn(emptyList())
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `set up from the model picker, a provider whose onboarding is complete brings the chat back`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // Registered before the window is composed, so the window starts at NavDestination.Onboarding
    // with this onboarding pending.
    project.service<ComposeChatToolWindowController>().startAdditionalOnboarding(NavDestination.Timeline, ModelProvider.defaultModelProvider().onboarder)
    // Records the destination the window asks for through its callback; the test waits for
    // Timeline.
    var next: NavDestination? = null
    val scene = ImageComposeScene(900, 800, Density(1f)) {
      StudioTheme { ChatToolWindow(ComposeChatTimelineController::class, NavDestination.Onboarding, project, { next = it }) }
    }
    try {
      waitFor(scene) { next == NavDestination.Timeline }
    } finally {
      scene.close()
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /**
   * Renders a frame before each check, polls every 50 ms and fails with "timed out" once 10
   * seconds pass without the condition holding.
   */
  private fun waitFor(scene: ImageComposeScene, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
      scene.render()
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50)
    }
  }

  /**
   * The scene can have several semantics owners; each is searched in turn and the first match
   * wins.
   */
  private fun find(scene: ImageComposeScene, tag: String): SemanticsNode? =
    scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode, tag) }

  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }
}
