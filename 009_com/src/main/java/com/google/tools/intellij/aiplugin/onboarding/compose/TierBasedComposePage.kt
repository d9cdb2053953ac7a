/*
 * Renders an onboarding page that follows the user tier state published by UserTierService: a
 * progress bar while tier calls run, a prompt when the user must act, or an error banner.
 * TierBasedComposePage collects the service's state flow and maps each state onto a remembered
 * TierBasedUIState. It also keeps the last UserInput state and the current ModelError, then draws
 * one private composable inside an OnboardingBox. UserInputPromptContent chooses among project
 * selection, account switching, sign out or a restriction notice, based on the tier's project flag
 * and the first ineligible tier's reason code. TierBasedErrorUi builds an ErrorBanner whose
 * actions are help links for license enforcement errors, or otherwise a Retry link plus actions
 * converted from the model error.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.google.api.services.cloudcode_pa.v1internal.model.IneligibleTier
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.jetbrains.concurrency.await
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IndeterminateHorizontalProgressBar
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.DefaultBannerStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultBannerStyle

/**
 * Onboarding page that shows a loader, a user input prompt or an error, depending on the current
 * user tier state.
 */
@Composable
fun TierBasedComposePage(
  modifier: Modifier = Modifier,
  project: Project,
  scope: CoroutineScope,
) {
  // Remembering the flow means recompositions keep collecting the same service flow instead of
  // looking it up again.
  val currentUserTierStateFlow = remember { UserTierService.getInstance().currentState }

  // Each new emitted state triggers a recomposition, which reruns the mapping in the when block
  // below.
  val currentTierState by currentUserTierStateFlow.collectAsState()

  // Ready and Unknown leave this value untouched, so the page keeps whatever it last showed;
  // before any other state arrives, that is the loader.
  var uiLoadState by remember { mutableStateOf(TierBasedUIState.LOADING) }
  // Set only together with USER_INPUT_REQUIRED, which is what makes the non-null assertion in the
  // prompt branch hold.
  var lastUserInputState by remember { mutableStateOf<UserTierService.State.UserInput?>(null) }

  // Resolved once, without keys, from the provider that is active when the page is first composed.
  val errorHandler: ErrorHandler = remember {
    val modelProvider = ModelProvider.activeModelProvider()
    modelProvider.errorHandler
  }

  // Written only by the Error branch, so it keeps the last error across later states.
  var modelError by remember { mutableStateOf<ModelError?>(null) }

  val referToLicenseStatementInTos = true

  // The flag above is passed so the project selection flow refers to the license statement in the
  // terms of service.
  val controller: GcpProjectSelectionController =
    GcpProjectSelectionController(project, referToLicenseStatementInTos)

  // A plain local rather than remembered state: it is recomputed on each composition and is true
  // only while the current state is a license enforcement Error.
  var isLicenseErrorEnforcementInfo = false
  // Both LoadCodeAssistCall and OnboardingCall map to LOADING, so either pending call shows the
  // same progress bar.
  when (val tierState = currentTierState) {
    is UserTierService.State.Ready -> {}
    is UserTierService.State.UserInput -> {
      uiLoadState = TierBasedUIState.USER_INPUT_REQUIRED
      lastUserInputState = tierState
    }
    is UserTierService.State.LoadCodeAssistCall -> uiLoadState = TierBasedUIState.LOADING
    is UserTierService.State.OnboardingCall -> uiLoadState = TierBasedUIState.LOADING
    is UserTierService.State.Error -> {
      uiLoadState = TierBasedUIState.ERROR
      // For license enforcement errors, the raw exception is converted with the Onboarding source
      // so the banner gets a message and help links; other errors use the modelError the service
      // already attached.
      isLicenseErrorEnforcementInfo = isLicenseEnforcementException(tierState.error)
      modelError =
        if (isLicenseErrorEnforcementInfo) {
          errorHandler.convertExceptionToModelError(
            tierState.error,
            ErrorHandler.ErrorSource.Onboarding,
          )
        } else {
          tierState.modelError
        }
    }
    is UserTierService.State.Unknown -> {}
  }

  Box(modifier.fillMaxWidth().padding(40.dp)) {
    // Content is clamped to 300–500 dp wide and pinned to the top centre of the 40 dp padded box.
    Column(
      modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      GeminiOnboardingLogo(Modifier.align(Alignment.CenterHorizontally))

      Spacer(modifier = Modifier.height(20.dp))

      OnboardingBox(
        Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp)
      ) {
        Column(
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // Any other TierBasedUIState value draws nothing inside the onboarding box.
          when (uiLoadState) {
            TierBasedUIState.LOADING -> {
              TierBasedProgressLoader()
            }
            TierBasedUIState.USER_INPUT_REQUIRED -> {
              UserInputPromptContent(
                tierState = lastUserInputState!!,
                controller = controller,
                scope = scope,
              )
            }
            TierBasedUIState.ERROR -> {
              TierBasedErrorUi(modelError, isLicenseErrorEnforcementInfo)
            }
            else -> {}
          }
        }
      }
    }
  }
}

@Composable
private fun UserInputPromptContent(
  tierState: UserTierService.State.UserInput,
  controller: GcpProjectSelectionController,
  scope: CoroutineScope,
) {
  // The flag is read on every composition of the prompt.
  val ineligibleTierReasonEnabled =
    service<FeatureFlagsService>().freeTierIneligibilityReasonEnabled()

  val selectedProjectName by controller.selectedProjectName.collectAsState()
  // Remembered with controller or scope as the key, so the same lambda is reused until that
  // dependency changes; sign out and account switch run as coroutines in the caller's scope.
  val selectProjectOnClick: () -> Unit = remember(controller) { { controller.onSelectProject() } }
  val signOutOnClick: () -> Unit = remember(scope) { { scope.launch { signOut() } } }
  val switchAccountOnClick: () -> Unit = remember(scope) { { scope.launch { switchAccount() } } }

  val userTier = tierState.currentUserTier

  // Only an explicit true takes this branch; a null tier or false falls through to the ineligible
  // tier handling.
  if (userTier?.userDefinedCloudaicompanionProject == true) {
    SelectProjectPromptContent(
      SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.markdown"),
      SmlIjBundle.message("aipligin.onboarding.gcpProject.intro.subtext.markdown"),
      selectedProjectName,
      selectProjectOnClick,
    )
  } else {

    // The first ineligible tier's reason is only used when the ineligibility reason flag is
    // enabled; otherwise the standard ineligible tier message is shown.
    val tier: IneligibleTier? =
      if (ineligibleTierReasonEnabled) tierState.ineligibleTiers.getOrNull(index = 0) else null

    // A null tier (flag off or an empty ineligible list) goes to else. For example,
    // "RESTRICTED_NETWORK" gives a project selection prompt with the tier's reason message and no
    // subtext or project name. "RESTRICTED_AGE" gives a notice with no actions.
    when (tier?.reasonCode) {
      "DASHER_USER",
      "INELIGIBLE_ACCOUNT",
      "UNKNOWN_LOCATION",
      "NON_USER_ACCOUNT" ->
        SwitchGcpAccountPromptContent(
          SmlIjBundle.message(
            "aiplugin.onboarding.tierBlocked.switchAccount.markdown",
            tier.reasonMessage,
          ),
          SmlIjBundle.message("aiplugin.onboarding.gcpProject.switchAccount"),
          selectProjectOnClick,
          switchAccountOnClick,
        )
      "RESTRICTED_NETWORK" ->
        SelectProjectPromptContent(
          SmlIjBundle.message(
            "aiplugin.onboarding.tierBlocked.selectGcpProject.markdown",
            tier.reasonMessage,
          ),
          null,
          null,
          selectProjectOnClick,
        )
      "RESTRICTED_AGE",
      "UNSUPPORTED_LOCATION" ->
        AccessRestrictedContent(
          SmlIjBundle.message(
            "aiplugin.onboarding.tierBlocked.message.markdown",
            tier.reasonMessage,
          )
        )
      else -> {
        // With the flag on but an unlisted or missing reason code, the default blocked message
        // offers account switching; with the flag off, the standard tier blurb offers sign out.
        if (ineligibleTierReasonEnabled) {
          SwitchGcpAccountPromptContent(
            SmlIjBundle.message("aiplugin.onboarding.tierBlocked.default.message.markdown"),
            SmlIjBundle.message("aiplugin.onboarding.gcpProject.switchAccount"),
            selectProjectOnClick,
            switchAccountOnClick,
          )
        } else {
          SwitchGcpAccountPromptContent(
            SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurbStandardTier.markdown"),
            SmlIjBundle.message("aiplugin.onboarding.gcpProject.signOut"),
            selectProjectOnClick,
            signOutOnClick,
          )
        }
      }
    }
  }
}

@Composable
private fun TierBasedProgressLoader() {
  Markdown(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.markdown"))

  Row(verticalAlignment = Alignment.CenterVertically) {
    // A zero-width spacer 16 dp tall makes the row at least 16 dp high, so the 5 dp bar sits
    // vertically centred in it.
    Spacer(modifier = Modifier.height(16.dp))
    // The test tag lets UI tests find the loader.
    IndeterminateHorizontalProgressBar(
      modifier = Modifier.height(5.dp).fillMaxWidth().testTag("TierBasedProgressLoader")
    )
  }
}

@Composable
private fun WelcomePanel() {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(SmlIjBundle.message("aiplugin.onboarding.gcpProject.welcome.html"))
  }
}

@Composable
private fun TierBasedErrorUi(modelError: ModelError?, isLicenseErrorEnforcementInfo: Boolean) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // Falls back to the generic onboarding error text when there is no model error or it has no
    // message.
    ErrorBanner(
      Modifier.fillMaxWidth(),
      modelError?.message ?: SmlIjBundle.message("aiplugin.error.onboarding.text"),
      actions =
        if (isLicenseErrorEnforcementInfo) {
          {
            // Each help link becomes a link opened through HelpLinkUtil, followed by an 8 dp gap.
            modelError?.helpLinks?.forEach { helpLink ->
              Link(text = helpLink, onClick = { HelpLinkUtil.openHelpLink(helpLink) })
              Spacer(modifier = Modifier.width(8.dp))
            }
          }
        } else {
          {
            Row(verticalAlignment = Alignment.CenterVertically) {
              // Retry only asks the service to refresh; the states it then emits reach the page
              // through the collected flow and replace the banner.
              Link("Retry", onClick = { UserTierService.getInstance().refreshUserTiersInBackground() })

              modelError?.actions?.let {
                // The error's action keys are turned into AnActions using a coroutine scope tied
                // to this composition; if conversion returns null, only Retry is shown.
                ModelProvider.activeModelProvider()
                  .errorHandler
                  .convertKeysToActions(it, rememberCoroutineScope())
                  ?.forEach { action ->
                    Spacer(modifier = Modifier.width(8.dp))
                    // Each action is shown under its template text, or an empty string when that
                    // text is null.
                    val text = action.templatePresentation.text.orEmpty()
                    Link(text, onClick = { action.actionPerformed(getActionEvent(action)) })
                  }
              }
            }
          }
        },
    )
  }
}

@Composable
private fun ErrorBanner(
  modifier: Modifier = Modifier,
  text: String,
  style: DefaultBannerStyle = JewelTheme.defaultBannerStyle.error,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  icon: (@Composable () -> Unit)? = { Icon(AllIconsKeys.General.Error, contentDescription = null) },
  actions: (@Composable RowScope.() -> Unit)? = null,
) {
  // The banner paints the style's background with the bubble panel's corner size; the icon slot
  // and its 8 dp gap appear only when an icon is given.
  Column(
    modifier =
      modifier.background(
        style.colors.background,
        RoundedCornerShape(StudioBotComposeUi.BannerPanel.cornerSize),
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
      if (icon != null) {
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
          icon()
        }
        Spacer(modifier = Modifier.width(8.dp))
      }

      // The weight lets the text column take all width left after the icon.
      Column(modifier = Modifier.weight(1f)) {
        Text(text, style = textStyle)

        // The actions row is drawn under the text only when actions are supplied, with its items
        // spread by SpaceBetween.
        if (actions != null) {
          Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
          )
        }
      }
    }
  }
}

private fun isLicenseEnforcementException(exception: Exception): Boolean {
  // Delegates the license enforcement test entirely to the HealthChecker service.
  return service<HealthChecker>().isLicenseEnforcementError(exception)
}

/** Creates an event for [action] using the data context of the currently focused component. */
private fun getActionEvent(action: AnAction): AnActionEvent {
  // runBlocking holds the calling thread, here the link's click handler, until the focused
  // component's data context resolves.
  val dataContext = runBlocking {
    DataManager.getInstance().dataContextFromFocusAsync.await()
  }
  // The event carries no presentation, an empty place, ActionUiKind.NONE and no input event.
  return AnActionEvent.createEvent(action, dataContext, null, "", ActionUiKind.NONE, null)
}
