/*
 * Renders a scrollable login page with a Next button. The public overload that takes
 * `termsAccepted` holds the accepted-terms flag itself and forwards to the overload that takes
 * `canAcceptTerms`, which receives all state as parameters and reports changes through
 * `onUserAcceptedTermsChange`. That overload wraps the content in a container whose scroll state
 * also drives the scrim, then places the Next button below it. `LoginPageWithEnterpriseCheck`
 * stacks the branding, welcome text, bullet points, a disclaimer for free users, the auth row and,
 * for authorized non-business users, the terms checkbox. It also decides where keyboard focus
 * goes.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.components.MarkdownCheckbox
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AuthRow
import com.android.studio.ml.bot.ui.compose.onboarding.aida.BulletPoints
import com.android.studio.ml.bot.ui.compose.onboarding.aida.PreviewDisclaimerBox
import com.android.studio.ml.bot.ui.compose.onboarding.aida.Welcome
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Overload for [GeminiAndroidLoginPage] that manages [termsAccepted] state internally and derives
 * the [canGoForward] and [canAcceptTerms] arguments.
 */
@Composable
fun GeminiAndroidLoginPage(
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  onLoginClick: () -> Unit,
  onNextClick: (() -> Unit)?,
  termsAccepted: Boolean,
  modifier: Modifier = Modifier,
) {
  // `remember` has no key, so `termsAccepted` only seeds the flag on first composition; later
  // changes to that argument are ignored while this composable stays in the composition.
  var userAcceptedTerms by remember { mutableStateOf(termsAccepted) }
  // Terms become tickable only once the auth state is `Authorized`, so an unauthenticated user
  // sees the checkbox label disabled if it is shown at all.
  val canAcceptTerms = authState is Authorized
  // A null `onNextClick` becomes `canGoForward = false` plus a no-op handler, which keeps the
  // button disabled. The remembered setter lambda keeps the same identity across recompositions,
  // which keeps it stable as a `remember` key for the checkbox label handler below.
  GeminiAndroidLoginPage(
    appNameProvider = appNameProvider,
    authState = authState,
    userInfo = userInfo,
    canAcceptTerms = canAcceptTerms,
    areTermsAccepted = userAcceptedTerms,
    canGoForward = onNextClick != null,
    onLoginClick = onLoginClick,
    onNextClick = onNextClick ?: {},
    onUserAcceptedTermsChange = remember { { value -> userAcceptedTerms = value } },
    modifier = modifier,
  )
}

/**
 * The page for login to be used from an external module. The next button calls [onNextClick] and
 * is enabled when [canGoForward] is set and the terms are accepted or the user is a business user.
 */
@Composable
fun GeminiAndroidLoginPage(
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  canGoForward: Boolean,
  onLoginClick: () -> Unit,
  onNextClick: () -> Unit,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(0.dp),
) {
  // The same scroll state feeds the container and the scrim, so the scrim follows the actual
  // scroll position.
  val contentScrollState = rememberScrollState()

  VerticallyScrollableContainer(
    modifier =
      modifier.verticalScrollScrim(
          contentScrollState,
          JewelTheme.globalColors.panelBackground,
        )
        .testTag("chat.login.loginPage"),
    scrollState = contentScrollState,
  ) {
    Column(modifier = Modifier.padding(contentPadding)) {
      // Centers the login content horizontally within the column, while its children start at the
      // top-left of the box.
      Box(
        modifier = Modifier.align(Alignment.CenterHorizontally),
        contentAlignment = Alignment.TopStart,
      ) {
        LoginPageWithEnterpriseCheck(
          appNameProvider = appNameProvider,
          authState = authState,
          userInfo = userInfo,
          canAcceptTerms = canAcceptTerms,
          areTermsAccepted = areTermsAccepted,
          onLogInClick = onLoginClick,
          onUserAcceptedTermsChange = onUserAcceptedTermsChange,
        )
      }
      Spacer(Modifier.height(20.dp))
      // Aligned to the end, so the Next button sits at the right edge with 10 dp inset.
      Row(
        modifier = Modifier.padding(horizontal = 10.dp).align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Business users never get the checkbox, so they bypass the terms condition. For example,
        // with `canGoForward` true and terms not accepted, a business user gets an enabled button
        // while a free user gets a disabled one.
        DefaultButton(
          onNextClick,
          modifier = Modifier.testTag("chat.onboarding.scaffold.nextButton"),
          enabled = canGoForward && (areTermsAccepted || GeminiUserInfo.isBusiness(userInfo)),
        ) {
          Text(text = "")
        }
      }
    }
  }
}

/**
 * Lays out the page body from the parameters alone and never changes state itself. When no
 * `onUrlClick` is passed, link clicks in the welcome text, disclaimer and checkbox do nothing.
 */
@Composable
private fun LoginPageWithEnterpriseCheck(
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  onLogInClick: () -> Unit,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  onUrlClick: (String) -> Unit = {},
) {
  Box(
    modifier = modifier.fillMaxWidth().padding(40.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Content width is clamped to 300–500 dp and centered at the top of the 40 dp padded box.
    Column(
      modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Spacer(Modifier.height(42.dp))

      Icon(
        key = SmlIconsCompose.Onboarding.Aida.giasLockup,
        contentDescription = null,
        modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.giasLockup"),
      )
      Spacer(Modifier.height(100.dp))

      Welcome(appNameProvider = appNameProvider, onUrlClick = onUrlClick)
      Spacer(Modifier.height(24.dp))

      BulletPoints()
      Spacer(Modifier.height(24.dp))

      // The preview disclaimer appears only when `GeminiUserInfo.isFree` holds for the user info.
      if (GeminiUserInfo.isFree(userInfo)) {
        PreviewDisclaimerBox(
          appNameProvider = appNameProvider,
          onUrlClick = onUrlClick,
        )
      }
      Spacer(Modifier.height(24.dp))

      // Handed to `AuthRow` so the initial-focus effect below can target the login control.
      val focusRequester = remember { FocusRequester() }
      AuthRow(authState, onLogInClick, focusRequester)
      Spacer(Modifier.height(24.dp))

      // Created whether or not the checkbox is shown, so the same remembered instance survives the
      // checkbox appearing or disappearing.
      val checkboxFocusRequester = remember { FocusRequester() }
      // The checkbox shows only for authorized users who are not business users.
      if (authState is Authorized && !GeminiUserInfo.isBusiness(userInfo)) {
        MarkdownCheckbox(
          labelMarkdown =
            SmlBundle.message(
              "sml.studiobot.onboarding.step3.checkbox.markdown",
              appNameProvider.getApplicationName(),
            ),
          labelState = areTermsAccepted,
          onStateChange = { onUserAcceptedTermsChange(it) },
          modifier =
            Modifier.focusRequester(checkboxFocusRequester)
              .testTag("chat.onboarding.aida.simplified.page1.termsCheckbox"),
          boxModifier = Modifier.padding(top = 5.dp),
          isLabelEnabled = canAcceptTerms,
          verticalAlignment = Alignment.Top,
          onUrlClick = { if (canAcceptTerms) onUrlClick(it) },
          onLabelClicked =
            remember(canAcceptTerms, onUserAcceptedTermsChange, areTermsAccepted) {
              {
                // The handler is remembered with `areTermsAccepted` as a key, so
                // `!areTermsAccepted` negates the current value. Without that key, every click
                // would send the same stale value. Focus then moves to the checkbox so keyboard
                // users stay on it.
                if (canAcceptTerms) {
                  onUserAcceptedTermsChange(!areTermsAccepted)
                  checkboxFocusRequester.requestFocus()
                }
              }
            },
        )
        // Keyed on `canAcceptTerms`, so the effect runs again when it changes; a switch from false
        // to true moves focus onto the checkbox.
        LaunchedEffect(canAcceptTerms) {
          if (canAcceptTerms) {
            checkboxFocusRequester.requestFocus()
          }
        }
      }

      /*
       * When the page is first loaded, the focus goes to the login button if the user is not
       * authorized, otherwise to the terms checkbox for free users who can accept the terms.
       */
      LaunchedEffect(Unit) {
        // `LaunchedEffect(Unit)` runs once on entry, so this uses only the auth state and user
        // info from the first composition. Later sign-ins rely on the effect keyed on
        // `canAcceptTerms` above.
        val isAuthorized = AuthState.isAuthorized(authState)
        if (!isAuthorized) {
          focusRequester.requestFocus()
        } else if (canAcceptTerms && GeminiUserInfo.isFree(userInfo)) {
          checkboxFocusRequester.requestFocus()
        }
      }
    }
  }
}
