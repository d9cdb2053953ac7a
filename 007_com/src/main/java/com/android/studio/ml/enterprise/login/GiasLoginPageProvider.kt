/*
 * Renders a multi-step sign-in flow as Compose UI, picking a screen from the controller's current
 * page and sending each button click back to the controller to move forward or back. Collecting
 * the page and auth flows as Compose state makes the screen recompose whenever the controller
 * emits a new value.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.LoginPageProviderFlags
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage
import com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage.AuthorizeApis.PageState
import com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage.AuthorizeApis.PageState.Authorized
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

internal class GiasLoginPageProvider(
  private val controller: GiasLoginPageController = GiasLoginPageController(),
  private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  override val isEnabled: Boolean = LoginPageProviderFlags.separateLoginFromOnboarding(),
) : GeminiUserInfoProvider {

  /**
   * The controller's own flow is exposed directly, so consumers of this provider see the same
   * updates the pages do.
   */
  override val userInfo: StateFlow<GeminiUserInfo?> = controller.userInfo

  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) = controller.refreshUserInfo()

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {
    val authState by controller.authState.collectAsState()
    val page by controller.currentPage.collectAsState()
    // Binding the page to a local val lets each branch smart-cast it and read that page's fields.
    when (val currentPage = page) {
      is LoginPage.AuthorizeApis -> {
        // onProceed is null unless the page state is Authorized, so the cast inside the lambda
        // relies on that same check. isSignedIn also needs the terms to have been accepted.
        GeminiLoginPage(
          studioBotFlags = StudioBotFlags.getInstance(),
          appNameProvider = appNameProvider,
          authState = authState,
          userInfo = getUserInfo(currentPage),
          onLoginClick = { controller.logIn() },
          onLocalModelClick = { ShowSettingsUtil.getInstance().showSettingsDialog(project, ModelProviderConfigurable::class.java) },
          onNextClick = {
            controller.goToProductVariantSelection(
              currentPage.pageState as Authorized
            )
          }
            .takeIf { currentPage.pageState is Authorized },
          onCancelClick = null,
          termsAccepted =
            currentPage.pageState is Authorized && currentPage.pageState.termsAccepted,
          modifier = modifier,
        )
      }
      is LoginPage.DasherProductVariantSelection -> {
        // The shown account name is the profile's friendlyName from the page's resolved auth
        // state.
        DasherProductVariationSelectionPage(
          userName = currentPage.userInfoState.authState.profileInfo.friendlyName,
          applicationName = appNameProvider.applicationName,
          onBackClick = { controller.goBackToAuthorizePage(currentPage) },
          onSelectFree = { controller.selectFree(currentPage) },
          onSelectBusiness = { controller.goToProjectSelection(currentPage) },
          modifier = modifier,
          onUrlClick = BrowserUtil::browse,
        )
      }

      is LoginPage.DasherProjectSelection -> {
        // goBack returns to the product-variant page. onApply hands this page to the controller's
        // business selection.
        DasherProjectSelectionPage(
          project = project,
          userName =
            currentPage.dasherUser.authState.profileInfo.friendlyName,
          onBackClick = { controller.goBackToProductVariantSelection(currentPage) },
          onNextClick = { controller.selectBusiness(currentPage) },
          modifier = modifier,
        )
      }

      else -> {
        /* no-op */
      }
    }
  }

  /**
   * User info is returned only when the page is authorized and the user info is resolved.
   * Unauthorized and UndecidedDasher both give null, so the sign-in page gets no user details
   * until the account type is settled.
   */
  private fun getUserInfo(currentPage: com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage.AuthorizeApis): GeminiUserInfo? {
    return when (val pageState = currentPage.pageState) {
      PageState.Unauthorized -> null
      is PageState.Authorized ->
        when (val userInfoState = pageState.userInfoState) {
          is UserInfoState.Resolved -> userInfoState.userInfo
          is UserInfoState.UndecidedDasher -> null
        }
    }
  }
}
