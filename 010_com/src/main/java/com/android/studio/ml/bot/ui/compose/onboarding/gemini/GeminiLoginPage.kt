/*
 * Shows the onboarding login page, where the user signs in and, for authorized users who are not
 * business users, accepts the terms before continuing. The first overload keeps the terms-accepted
 * flag in remembered state and passes it to the second overload. The second overload holds no such
 * state: it wraps the content in a scrollable container and adds a footer button row. The private
 * content composable lays out the welcome, auth and checkbox sections and moves keyboard focus to
 * the auth button or the checkbox.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.components.MarkdownCheckbox
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AuthRow
import com.android.studio.ml.bot.ui.compose.onboarding.aida.BulletPoints
import com.android.studio.ml.bot.ui.compose.onboarding.aida.Welcome

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

@Composable
fun GeminiLoginPage(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: Authenticator.AuthState,
  userInfo: GeminiUserInfo?,
  onLoginClick: () -> Unit,
  onLocalModelClick: () -> Unit,
  onNextClick: (() -> Unit)?,
  onCancelClick: (() -> Unit)?,
  termsAccepted: Boolean,
  modifier: Modifier = Modifier,
) {
  // Terms can only be accepted once sign-in has reached the Authorized state, so the checkbox
  // stays disabled until then.
  val canAcceptTerms = authState is Authenticator.AuthState.Authorized
  // The remember has no key, so termsAccepted is read only on first composition; later changes to
  // that parameter do not reset the user's choice.
  var userAcceptedTerms by remember { mutableStateOf(termsAccepted) }
  // A null onNextClick becomes canGoForward = false plus a no-op lambda, which keeps the footer
  // from offering Next.
  GeminiLoginPage(
    studioBotFlags = studioBotFlags,
    appNameProvider = appNameProvider,
    authState = authState,
    userInfo = userInfo,
    canAcceptTerms = canAcceptTerms,
    areTermsAccepted = userAcceptedTerms,
    canGoForward = onNextClick != null,
    onLoginClick = onLoginClick,
    onLocalModelClick = onLocalModelClick,
    onNextClick = onNextClick ?: {},
    onCancelClick = onCancelClick,
    onUserAcceptedTermsChange = remember { { accepted: Boolean -> userAcceptedTerms = accepted } },
    modifier = modifier,
  )
}

/**
 * This overload takes all state as parameters, so the caller must feed each
 * onUserAcceptedTermsChange value back in as areTermsAccepted.
 */
@Composable
fun GeminiLoginPage(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: Authenticator.AuthState,
  userInfo: GeminiUserInfo?,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  canGoForward: Boolean,
  onLoginClick: () -> Unit,
  onLocalModelClick: () -> Unit,
  onNextClick: () -> Unit,
  onCancelClick: (() -> Unit)?,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(0.dp),
) {
  // The scrim and the container share one scroll state, so the scrim follows the current scroll
  // position.
  val scrollState = rememberScrollState()
  VerticallyScrollableContainer(
    modifier
      .verticalScrollScrim(scrollState, JewelTheme.globalColors.panelBackground)
      .testTag("chat.login.loginPage"),
    scrollState = scrollState,
  ) {
    Column(Modifier.padding(contentPadding)) {
      Box(Modifier.align(Alignment.CenterHorizontally)) {
        LoginPageWithEnterpriseCheck(
          studioBotFlags = studioBotFlags,
          appNameProvider = appNameProvider,
          authState = authState,
          userInfo = userInfo,
          canAcceptTerms = canAcceptTerms,
          areTermsAccepted = areTermsAccepted,
          onLogInClick = onLoginClick,
          onLocalModelClick = onLocalModelClick,
          onUserAcceptedTermsChange = onUserAcceptedTermsChange,
        )
      }
      // Add some spacing before the footer row.
      Spacer(Modifier.height(20.dp))
      // Next is only offered once the terms are accepted or the user is a business user.
      OnboardingButtonsRow(
        onNextClick.takeIf {
          // For example, with canGoForward true and the terms unchecked, a business user still
          // gets the Next callback, while a free user gets null until the box is checked.
          canGoForward && (areTermsAccepted || GeminiUserInfo.isBusiness(userInfo))
        },
        null,
        onCancelClick,
        modifier = Modifier
          .padding(10.dp)
          .align(Alignment.End),
      )
    }
  }
}

/**
 * Login page content: welcome text, login button, an optional local model link and, for authorized
 * users that are not business users, the terms checkbox.
 */
@Composable
private fun LoginPageWithEnterpriseCheck(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: Authenticator.AuthState,
  userInfo: GeminiUserInfo?,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  onLogInClick: () -> Unit,
  onLocalModelClick: () -> Unit,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  onUrlClick: (url: String) -> Unit = {},
) {
  // The column is held between 300 and 500 dp wide and centered inside 40 dp of padding.
  Box(modifier.fillMaxWidth().padding(40.dp)) {
    Column(
      Modifier
        .widthIn(min = 300.dp, max = 500.dp)
        .align(Alignment.TopCenter)
    ) {
      // Top wrapper.
      Spacer(Modifier.height(42.dp))

      Icon(
        key = SmlIconsCompose.Onboarding.Aida.GiasLockup,
        contentDescription = null,
        modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.giasLockup"),
      )

      // Main content
      Spacer(Modifier.height(100.dp))
      Welcome(appNameProvider, onUrlClick = onUrlClick)
      Spacer(Modifier.height(24.dp))
      BulletPoints()
      Spacer(Modifier.height(24.dp))
      // The requester is remembered so AuthRow and the entry effect below refer to the same
      // instance across recompositions.
      val authButtonFocusRequester = remember { FocusRequester() }
      AuthRow(authState, onLogInClick, authButtonFocusRequester)

      Spacer(Modifier.height(16.dp))

      // The local model link appears only when the flag is on and no user info is known yet.
      if (studioBotFlags.isLocalModelsEnabled() && userInfo == null) {
        Link(
          text = SmlBundle.message("sml.studiobot.onboarding.local.model"),
          onClick = onLocalModelClick,
        )
      }

      // This is created outside the branch so the entry focus effect can refer to it whether or
      // not the checkbox is shown.
      val checkboxFocusRequester = remember { FocusRequester() }
      // Business users never see the checkbox, which matches the footer letting them go on without
      // accepting.
      if (authState is Authenticator.AuthState.Authorized && !GeminiUserInfo.isBusiness(userInfo)) {
        val markdown = SmlBundle.message(
          "sml.studiobot.onboarding.step3.checkbox.markdown",
          appNameProvider.applicationName,
        )
        MarkdownCheckbox(
          markdown = markdown,
          checked = areTermsAccepted,
          modifier = Modifier
            .focusRequester(checkboxFocusRequester)
            .testTag("chat.onboarding.aida.simplified.page1.termsCheckbox"),
          contentModifier = Modifier.padding(top = 5.dp),
          alignment = Alignment.Top,
          onCheckChanged = onUserAcceptedTermsChange,
          onUrlClick = { if (canAcceptTerms) onUrlClick(it) },
          onClick = {
            if (canAcceptTerms) {
              // The toggle is based on the areTermsAccepted value from this composition, so it
              // only flips correctly if the caller recomposes with the new value.
              onUserAcceptedTermsChange(!areTermsAccepted)
              checkboxFocusRequester.requestFocus()
            }
          },
          enabled = canAcceptTerms,
        )
        // This is keyed on canAcceptTerms, so it runs again when the value changes and moves focus
        // to the checkbox as soon as acceptance becomes possible.
        LaunchedEffect(canAcceptTerms) {
          if (canAcceptTerms) {
            checkboxFocusRequester.requestFocus()
          }
        }
      }

      // The Unit key makes this run once when the page first appears, using authState and userInfo
      // as they were then. It focuses the auth button when the user is not authorized, or the
      // checkbox for a free user who can already accept.
      LaunchedEffect(Unit) {
        if (!Authenticator.AuthState.isAuthorized(authState)) {
          authButtonFocusRequester.requestFocus()
        } else if (canAcceptTerms && GeminiUserInfo.isFree(userInfo)) {
          checkboxFocusRequester.requestFocus()
        }
      }
    }
  }
}
