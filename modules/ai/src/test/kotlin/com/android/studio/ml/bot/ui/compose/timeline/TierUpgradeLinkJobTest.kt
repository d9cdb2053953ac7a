/*
 * Renders the tier tooltip in an ImageComposeScene, clicks its upgrade link, and checks that the
 * user's tier is re-read at the next application activation rather than at the click. A local
 * CloudCodeServer serves as the endpoint through a system property. An authenticator already in
 * the Authorized state lets the real GiasLoginPageController reach its AuthorizeApis page. A
 * GiasLoginPageProvider wrapping that controller replaces the GeminiUserInfoProvider application
 * service. The tier name comes from a server-flags file written only after the user is known to be
 * Free, and the finally block restores the previous service and closes the scene and server.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import cloudcode.CloudCodeServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.TierTooltipData
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.android.studio.ml.enterprise.login.GiasLoginPageController
import com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage.AuthorizeApis.PageState.Authorized
import com.android.studio.ml.enterprise.login.GiasLoginPageProvider
import com.android.tools.adtui.compose.StudioTheme
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The tier chip's tooltip: its upgrade link has the user's tier read again (the tier check at the Cloud Code stand-in) once the IDE is active again. */
class TierUpgradeLinkJobTest {
  @Test
  fun `after the tooltip's upgrade link, the next activation of the IDE reads the user's tier again`() {
    // Port 0 lets the server pick a free port, and the endpoint property is set before the
    // controller and its API client are built.
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0).also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }
    val user = Authenticator.UserInfo(email = "dev@example.com")
    val authenticator = object : Authenticator {
      // The flow starts Authorized, so the controller never shows a sign-in step.
      override val authenticationState = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.Authorized(user))
      override val oauthToken = "token"
      override suspend fun logIn(scopes: List<String>) {}
      override suspend fun logOut() {}
    }
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // Kept so the finally block can put the original service back.
    val before = GeminiUserInfoProvider.current()
    val disposable = Disposer.newDisposable()
    // Only supportGiasEnterprise is overridden; every other flag keeps its default.
    val flags = object : StudioBotFlags { override fun supportGiasEnterprise() = true }
    val controller = GiasLoginPageController(
      StudioBotAppSettings.getInstance(), disposable, authenticator, GiasUserInfoPersister.getInstance(),
      GiasUserTypeFetcherImpl(AiPluginCloudCodePrivateApi()), flags, IdeaLogMetricsReporter, Dispatchers.Default,
    )
    val provider = GiasLoginPageProvider(controller, isEnabled = false)
    // From here on, anything asking the application for GeminiUserInfoProvider, the tooltip
    // included, reads this provider.
    app.replaceRegularServiceInstance(GeminiUserInfoProvider::class.java, provider)
    // At density 1, dp equal pixels. The tooltip shows the Free tier with a Markdown upgrade link
    // as its description.
    val scene = ImageComposeScene(400, 300, Density(1f)) {
      StudioTheme { TierTooltipContent(GeminiUserInfo.Free, TierTooltipData("Free", "[Upgrade](https://one.google.com/ai)")) }
    }
    try {
      // No tier names from the server flags yet: a free user, known once past the sign-in page.
      val authorized = runBlocking {
        // Waits up to 20 s for the AuthorizeApis page in the Authorized state; withTimeout throws
        // if it never comes.
        withTimeout(20_000) { controller.currentPage.first { (it as? GiasLoginPageController.LoginPage.AuthorizeApis)?.pageState is Authorized } }
      } as GiasLoginPageController.LoginPage.AuthorizeApis
      // Moving on from the authorized page sets the tier, which is Free while no server flags name
      // one.
      controller.goToProductVariantSelection(authorized.pageState as Authorized)
      assertEquals(GeminiUserInfo.Free, provider.userInfo.value)
      // The upgrade happens in the browser; the tier server now names the user's tier.
      val serverFlags = Files.createTempFile("server-flags", ".json")
      Files.writeString(serverFlags, """{"studio_flags/studiobot_gias_user_tier": {"tiers": {"default-tier": {"displayName": "Gemini Pro", "upgradeMessage": "Upgraded"}}}}""")
      // Set only after the Free check, so only a later read of the tier can see the new name.
      System.setProperty("studio.server.flags", serverFlags.toString())
      // Rendering lays the tooltip out so its semantics nodes have bounds to click.
      scene.render()
      val link = assertNotNull(find(scene.semanticsOwners.first().unmergedRootSemanticsNode, "tier_description"), "the tooltip's description")
      val at = link.boundsInRoot.center
      // Move, press and release at the description's center make one full primary click.
      scene.sendPointerEvent(PointerEventType.Move, at)
      scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
      scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
      // The click alone does not change the tier.
      assertEquals(GeminiUserInfo.Free, provider.userInfo.value)
      // Announces an application activation on the message bus, with a frame that has no project.
      ApplicationManager.getApplication().messageBus.syncPublisher(ApplicationActivationListener.TOPIC).applicationActivated(object : IdeFrame { override val project = null })
      // Waits up to 20 s for the first value other than Free, which must carry the name and
      // message from the flags file.
      assertEquals(
        GeminiUserInfo.Consumer("Gemini Pro", "Upgraded"),
        runBlocking { withTimeout(20_000) { provider.userInfo.first { it != GeminiUserInfo.Free } } },
      )
    } finally {
      System.clearProperty("studio.server.flags")
      scene.close()
      Disposer.dispose(disposable)
      app.replaceRegularServiceInstance(GeminiUserInfoProvider::class.java, before)
      server.close()
    }
  }

  /**
   * Depth-first search of the unmerged tree that returns the first node whose TestTag equals tag,
   * or null when none does.
   */
  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }
}
