package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaSimplifiedOnboardingPage3
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.google.tools.intellij.aiplugin.onboarding.compose.AiPluginOnboardingPage
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The chat tool window's screen for [currentScreen]: the timeline of the project's
 * [timelineController] (the chat's or the agent's) once a model provider is active, or the sign-in
 * page while the active provider's onboarding asks for it (then, outside the Android IDE, the AI plug-in's
 * [AiPluginOnboardingPage]); while no provider is chosen yet, the default provider's onboarding (the Studio models
 * sign-in) or a spinner, as on the onboarding screen; a spinner on every other screen. [onNavigation] changes the screen.
 */
@Composable
fun ChatToolWindow(
  timelineController: KClass<out ComposeTimelineController>,
  currentScreen: NavDestination,
  project: Project,
  onNavigation: (NavDestination) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (currentScreen) {
    is NavDestination.Timeline -> {
      // A user info provider with its own sign-in page (the business sign-in, 007's GiasLoginPageProvider) shows it
      // until the user's kind of account is settled.
      val userInfoProvider = GeminiUserInfoProvider.current()
      val userInfo by userInfoProvider.userInfo.collectAsState()
      if (userInfoProvider.isEnabled && userInfo == null) {
        userInfoProvider.LoginPage(project, modifier)
        return
      }
      val onboarding = remember(project) { project.getService(ActiveOnboardingProvider::class.java) }
      val showOnboarding by onboarding.shouldShowOnboarding.collectAsState()
      if (showOnboarding) {
        LoginPage(project, onboarding, modifier)
        return
      }
      // Outside the Android IDE the AI plug-in's own onboarding (the user's tier, the Cloud project) comes next.
      if (!PluginInfoUtil.isRunningInAndroidStudio() && AiPluginOnboardingPage(project, modifier)) return
      val controller = remember(project, timelineController) { project.getService(timelineController.java) }
      val activeModelProvider by ActiveModelProvider.getInstance().modelProvider.collectAsState()
      val provider = activeModelProvider
      if (provider != null) ChatTimeline(currentScreen, provider, controller, modifier)
      else OnboardingUi(ModelProvider.defaultModelProvider().onboarder, project, null, modifier)
    }
    is NavDestination.Onboarding -> {
      // The onboarding started from the chat (the model picker's set-up entry) shows its pages here: once it is
      // complete (the signed-in default provider's is from the start) or cancelled, the chat comes back.
      val onboarder = project.service<ComposeChatToolWindowController>().additionalOnboarder
      val state = onboarder?.state?.collectAsState()?.value
      LaunchedEffect(state) { if (state == null || ModelOnboarder.State.isComplete(state)) onNavigation(NavDestination.Timeline) }
      if (onboarder == null) LoadingIndicator(modifier) else OnboardingUi(onboarder, project, { onNavigation(NavDestination.Timeline) }, modifier)
    }
    else -> LoadingIndicator(modifier)
  }
}

/** [onboarder]'s pages while its onboarding is incomplete (the Studio models sign-in of the proxy), else a spinner. */
@Composable
private fun OnboardingUi(onboarder: ModelOnboarder, project: Project, onCancel: (() -> Unit)?, modifier: Modifier) {
  val state by onboarder.state.collectAsState()
  if (state is ModelOnboarder.State.Incomplete) onboarder.OnboardingUi(project, modifier, onCancel) else LoadingIndicator(modifier)
}

/**
 * The sign-in page (010's [GeminiLoginPage]); once the terms are accepted, Next leads to the context sharing page
 * (007's [AidaSimplifiedOnboardingPage3]), whose Next stores the choice and completes the onboarding.
 */
@Composable
private fun LoginPage(project: Project, onboarding: ActiveOnboardingProvider, modifier: Modifier) {
  val scope = rememberCoroutineScope()
  val authenticator = Authenticator.current()
  var contextSharingPage by remember { mutableStateOf<AidaSimplifiedOnboardingPage3?>(null) }
  contextSharingPage?.let { page ->
    val canFinish by page.canNavigateForward.collectAsState()
    Column(modifier.padding(40.dp)) {
      page.ComposePageContent(Modifier)
      OnboardingButtonsRow(
        { page.onNavigateAway(); onboarding.onboardingState.value.setUserHasCompletedOnboarding() }.takeIf { canFinish },
        { page.reset(); contextSharingPage = null },
        null,
      )
    }
    return
  }
  val authState by authenticator.authenticationState.collectAsState()
  val userInfo by GeminiUserInfoProvider.current().userInfo.collectAsState()
  GeminiLoginPage(
    studioBotFlags = StudioBotFlags.getInstance(),
    appNameProvider = ApplicationNameProvider.getInstance(),
    authState = authState,
    userInfo = userInfo,
    onLoginClick = { scope.launch { authenticator.logIn() } },
    onLocalModelClick = { ShowSettingsUtil.getInstance().showSettingsDialog(project, ModelProviderConfigurable::class.java) },
    onNextClick = {
      contextSharingPage = AidaSimplifiedOnboardingPage3(
        authenticator.authenticationState, StudioBotAppSettings.getInstance(), project.service<StudioBotProjectSettings>(),
        StudioBotSettingsNotificationService.getInstance(), Dispatchers.Default,
      )
    },
    onCancelClick = null,
    termsAccepted = false,
    modifier = modifier,
  )
}
