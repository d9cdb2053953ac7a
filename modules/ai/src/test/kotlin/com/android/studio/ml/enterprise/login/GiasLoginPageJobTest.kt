/*
 * Drives GiasLoginPageController from the unauthorized sign-in page to a resolved account kind.
 * The controller's tier check uses the real Cloud Code client pointed at a local CloudCodeServer,
 * while an authenticator that starts LoggedIn replaces the application's one and moves to
 * Authorized when logIn is called. The finally block disposes the controller's disposable, puts
 * the saved authenticator back and closes the server.
 */
package com.android.studio.ml.enterprise.login

import cloudcode.CloudCodeServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

/** The business sign-in's page flow: a signed-in user's kind of account comes from the tier check (the Cloud Code stand-in). */
class GiasLoginPageJobTest {
  @Test
  fun `an authorized user is found a free user by the tier check and is known once past the sign-in page`() {
    // The endpoint property takes the server's root URL before the Cloud Code client below is
    // created.
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0).also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }
    val user = Authenticator.UserInfo(email = "dev@example.com")
    // LoggedIn but not Authorized, so the controller must first show the Unauthorized state of the
    // authorize page.
    val auth = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.LoggedIn(user))
    val authenticator = object : Authenticator {
      override val authenticationState = auth
      override val oauthToken = "token"
      override suspend fun logIn(scopes: List<String>) { auth.value = Authenticator.AuthState.Authorized(user) }
      override suspend fun logOut() {}
    }
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // Keeps the application's current authenticator so the finally block can restore it.
    val signedIn = Authenticator.current()
    app.replaceRegularServiceInstance(Authenticator::class.java, authenticator)
    val disposable = Disposer.newDisposable()
    try {
      // Enterprise support is switched on only for this controller; every other flag keeps its
      // default.
      val flags = object : StudioBotFlags { override fun supportGiasEnterprise() = true }
      val controller = GiasLoginPageController(
        StudioBotAppSettings.getInstance(), disposable, authenticator, GiasUserInfoPersister.getInstance(),
        GiasUserTypeFetcherImpl(AiPluginCloudCodePrivateApi()), flags, IdeaLogMetricsReporter, Dispatchers.Default,
      )
      // Signed in but not authorized: the sign-in page asks for the sign-in, and no kind of account is known.
      val unauthorized = GiasLoginPageController.LoginPage.AuthorizeApis(GiasLoginPageController.LoginPage.AuthorizeApis.PageState.Unauthorized)
      // Waits up to 20 seconds for the Unauthorized page to be emitted, so `logIn` runs only after
      // the controller has reached it.
      assertEquals(unauthorized, runBlocking { withTimeout(20_000) { controller.currentPage.first { it == unauthorized } } })
      controller.logIn()
      val page = runBlocking {
        // The next page emitted after log-in must be the authorize page in its Authorized state.
        withTimeout(20_000) { controller.currentPage.first { it != unauthorized } }
      } as GiasLoginPageController.LoginPage.AuthorizeApis
      val authorized = page.pageState as GiasLoginPageController.LoginPage.AuthorizeApis.PageState.Authorized
      // The stand-in answers the free tier only: a consumer, never the business variant.
      assertEquals(GeminiUserResolver.UserInfoState.Resolved(GeminiUserInfo.Free), authorized.userInfoState)
      // The resolved account kind is not stored until the user moves on, so userInfo stays null
      // here and is set by goToProductVariantSelection.
      assertEquals(null, controller.userInfo.value)
      controller.goToProductVariantSelection(authorized)
      assertEquals(GeminiUserInfo.Free, controller.userInfo.value)
    } finally {
      Disposer.dispose(disposable)
      app.replaceRegularServiceInstance(Authenticator::class.java, signedIn)
      server.close()
    }
  }
}
