/*
 * Renders a multi-page onboarding flow as Compose UI, driven by a
 * StudioModelsOnboardingController. The composable collects the controller's authState and
 * currentPage flows, picks one page composable by the type of the current page, and wires each
 * page's buttons back to controller navigation methods that take that page as an argument. From
 * login, a Business user goes to GCP project selection, a Free or Consumer user goes to the
 * privacy policy, and an undecided Dasher goes to product variant selection first. The privacy
 * policy leads to context sharing settings, and the business and free paths each end in their own
 * finish call.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.AidaPrivacyPolicyPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.ContextSharingSettingsPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState.Resolved
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState.UndecidedDasher
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.BusinessOrDasher
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.FreeOrDasher
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage.PageState.Authorized
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage.PageState.Unauthorized
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

@Composable
fun StudioModelsLoginUi(
  project: Project,
  controller: StudioModelsOnboardingController,
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  onCancel: (() -> Unit)?,
  modifier: Modifier,
) {
  // Both values are read through collectAsState, so any new emission from the controller
  // recomposes this function and the when below selects the page again.
  val authState = controller.authState.collectAsState().value
  val currentPage = controller.currentPage.collectAsState().value
  when (currentPage) {
    is StudioModelsOnboardingController.Page.LoginPage -> {
      // Copying pageState into a local val lets the `is Authorized` checks smart-cast, including
      // inside the onNextClick lambda.
      val pageState = currentPage.pageState
      GeminiLoginPage(
        studioBotFlags = studioBotFlags,
        appNameProvider = appNameProvider,
        authState = authState,
        userInfo = getUserInfo(currentPage),
        onLoginClick = controller::logIn,
        onLocalModelClick =
          { ShowSettingsUtil.getInstance().showSettingsDialog(project, ModelProviderConfigurable::class.java) },
        onNextClick =
          if (pageState is Authorized) {
            {
              // The action is only built for an Authorized page, so onNextClick is null before
              // login. Next also needs accepted terms.
              val userInfoState = pageState.userInfoState
              // Resolved users skip variant selection. A Business user goes straight to GCP, while
              // Free and Consumer users share the privacy policy path.
              if (userInfoState is Resolved) {
                when (val userInfo = userInfoState.userInfo) {
                  is GeminiUserInfo.Business -> controller.goToGcp(pageState, userInfo)
                  is GeminiUserInfo.Free, is GeminiUserInfo.Consumer -> controller.goToAidaPrivacyPolicy(pageState, userInfo)
                }
              } else { // Undecided Dasher
                // This cast cannot fail, because getUserInfo's exhaustive when shows that Resolved
                // and UndecidedDasher are the only user info states.
                controller.goToProductVariantSelection(pageState, userInfoState as UndecidedDasher)
              }
            }
          } else null,
        onCancelClick = onCancel,
        termsAccepted = pageState is Authorized && pageState.termsAccepted,
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.ProductVariantSelectionPage -> {
      // On this page, the friendly name comes from the user's nested authState profile rather than
      // from the page itself.
      val userFriendlyName = currentPage.user.authState.profileInfo.friendlyName
      val applicationName = appNameProvider.applicationName
      // A Dasher user picks a product variant here. Choosing free leads to the privacy policy, and
      // choosing business leads to GCP project selection.
      DasherProductVariationSelectionPage(
        userName = userFriendlyName,
        applicationName = applicationName,
        onBackClick = { controller.goBackToLogin(currentPage) },
        onSelectFree = { controller.goToAidaPrivacyPolicy(currentPage) },
        onSelectBusiness = { controller.goToGcp(currentPage) },
        modifier = modifier,
        onUrlClick = BrowserUtil::browse,
      )
    }
    is StudioModelsOnboardingController.Page.GcpPage -> {
      val userFriendlyName = currentPage.profileInfo.friendlyName
      // The Back target depends on how the user reached this page. Business came straight from
      // login, and Dasher came through variant selection, so each goes back to a different page.
      DasherProjectSelectionPage(
        project = project,
        userName = userFriendlyName,
        onBackClick = {
          when (val user = currentPage.user) {
            is BusinessOrDasher.Business -> controller.goBackToLogin(currentPage, user.user)
            is BusinessOrDasher.Dasher -> controller.goBackToProductVariantSelection(
              currentPage,
              user.user,
            )
          }
        },
        onNextClick = {
          controller.finishBusinessOnboarding(currentPage, project)
        },
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.AidaPrivacyPolicyPage -> {
      val userFriendlyName = currentPage.user.profileInfo.friendlyName
      // If the host passes no onCancel, this is null and the page gets no cancel action. Otherwise
      // the controller state for this page is reset before the host callback runs.
      val resetAndCancel =
        if (onCancel != null) ({ controller.reset(currentPage).also { onCancel.invoke() } }) else null
      // Back mirrors the forward path. A Dasher returns to variant selection and a Free user
      // returns to login.
      AidaPrivacyPolicyPage(
        userFriendlyName = userFriendlyName,
        appNameProvider = appNameProvider,
        openLink = BrowserUtil::browse,
        onBack = {
          when (val user = currentPage.user) {
            is FreeOrDasher.Dasher -> controller.goBackToProductVariantSelection(
              currentPage,
              user.user,
            )
            is FreeOrDasher.Free -> controller.goBackToLogin(currentPage, user.user)
          }
        },
        onCompleted = { controller.goToContextSharingSettings(currentPage) },
        onCancel = resetAndCancel,
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.ContextSharingSettingsPage -> {
      val userFriendlyName = currentPage.user.profileInfo.friendlyName
      val resetAndCancel =
        if (onCancel != null) ({ controller.reset(currentPage).also { onCancel.invoke() } }) else null
      // The contextSharingMode the user picks is passed to finishFreeOnboarding together with the
      // project, which completes the free path.
      ContextSharingSettingsPage(
        userFriendlyName = userFriendlyName,
        openLink = BrowserUtil::browse,
        onBack = {
          controller.goBackToAidaPrivacyPolicy(currentPage)
        },
        onCompleted = { contextSharingMode ->
          controller.finishFreeOnboarding(currentPage, project, contextSharingMode)
        },
        onCancel = resetAndCancel,
        modifier = modifier,
      )
    }
  }
}

/**
 * Returns null both before login and for an undecided Dasher. For example, an Authorized page with
 * an UndecidedDasher state shows no user info, and an Authorized page with a Resolved Business
 * user shows that Business info.
 */
private fun getUserInfo(
  loginPage: StudioModelsOnboardingController.Page.LoginPage
): GeminiUserInfo? =
  when (val pageState = loginPage.pageState) {
    Unauthorized -> null
    is Authorized ->
      when (val userInfoState = pageState.userInfoState) {
        is Resolved -> userInfoState.userInfo
        is UndecidedDasher -> null
      }
  }
