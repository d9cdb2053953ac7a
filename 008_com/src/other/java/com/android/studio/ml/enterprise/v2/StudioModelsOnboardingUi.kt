/*
 * Shows the onboarding screen for whichever page the controller's current-page flow holds: a
 * spinner while loading, a completion message, the login page, a free-or-business product choice,
 * or a GCP project selection. The composable holds no state of its own. It reads the two
 * controller flows and passes every user action back to the controller as a lambda. When the
 * caller supplies onCancel, the product and GCP pages reset the controller before calling it,
 * while the login page receives onCancel unchanged.
 */
package com.android.studio.ml.enterprise.v2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.enterprise.login.GcpSelectionPageV2
import com.android.studio.ml.enterprise.login.ProductVariationSelectionPage
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

/** v2 onboarding UI for StudioBot. Backed by [StudioModelsUiController]. */
@Composable
fun StudioModelsOnboardingUi(
    project: Project,
    uiController: StudioModelsUiController,
    studioBotFlags: StudioBotFlags,
    appNameProvider: ApplicationNameProvider,
    onCancel: (() -> Unit)?,
    modifier: Modifier,
) {
    // Delegated so the auth state is only read where the login page needs it.
    val authState by uiController.authState.collectAsState()
    // Read through .value into a plain local rather than delegated with by, because Kotlin cannot
    // smart-cast a delegated local. The when branches below need that smart cast to reach
    // page.userInfo and page.user.
    val page = uiController.currentPage.collectAsState().value

    // Each branch reads fields only from the page type it matched, so adding a page type means
    // adding a branch that knows that type's payload.
    when (page) {
        is StudioModelsUiController.Page.Loading -> {
            // Loading and Complete share the same layout: one child centred in a box that fills
            // all the space the caller's modifier allows.
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        is StudioModelsUiController.Page.Complete -> {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Onboarding Complete")
            }
        }
        is StudioModelsUiController.Page.LoginPage -> {
            // The auth state comes from the separate flow, while the user info comes from the page
            // itself. Auth-change handling is switched off, and the page is always enabled and
            // shown without dividers.
            GeminiLoginPage(
                appNameProvider = appNameProvider,
                authState = authState,
                userInfo = page.userInfo,
                logIn = { uiController.logIn() },
                onLocalModelClick = { uiController.onLocalModelClick() },
                onRemoteModelClick = { uiController.onRemoteModelClick() },
                onAiStudioModelClick = { uiController.onAIStudioModelClick() },
                onAuthChange = null,
                onCancel = onCancel,
                modifier = modifier,
                enabled = true,
                studioBotFlags = studioBotFlags,
                showDividers = false,
            )
        }
        is StudioModelsUiController.Page.ProductVariantSelectionPage -> {
            // The display name is read via user.authState.profileInfo here but via
            // user.profileInfo on the GCP page, because the two pages carry different user types.
            // If onCancel is null, the cancel callback stays null; otherwise it resets the
            // controller and then runs the caller's callback.
            ProductVariationSelectionPage(
                displayName = page.user.authState.profileInfo.friendlyName,
                appName = appNameProvider.getApplicationName(),
                onBuyPageLinkClicked = null,
                selectFree = { uiController.onSelectFree(page.user) },
                selectBusiness = { uiController.onSelectBusiness(page.user) },
                onCancel = onCancel?.let { { uiController.reset(); it() } },
                modifier = modifier,
                browse = BrowserUtil::browse,
                onLocalModelClick = { uiController.onLocalModelClick() },
                onRemoteModelClick = { uiController.onRemoteModelClick() },
                onAiStudioModelClick = { uiController.onAIStudioModelClick() },
                showWarning = true,
                flags = studioBotFlags,
            )
        }
        is StudioModelsUiController.Page.GcpPage -> {
            // Only a Dasher user gets a back action, which returns to product selection with the
            // inner user. Enterprise and EnterprisePending users get null. onFinished passes the
            // whole wrapper, not the inner user.
            GcpSelectionPageV2(
                project = project,
                displayName = page.user.profileInfo.friendlyName,
                studioBotFlags = studioBotFlags,
                onBackClicked = when (val user = page.user) {
                    is StudioModelsUiController.EnterpriseOrDasher.Enterprise -> null
                    is StudioModelsUiController.EnterpriseOrDasher.EnterprisePending -> null
                    is StudioModelsUiController.EnterpriseOrDasher.Dasher -> {
                        { uiController.goBackToProductVariantSelection(user.user) }
                    }
                },
                onFinished = { uiController.finishEnterpriseOnboarding(page.user) },
                onCancel = onCancel?.let { { uiController.reset(); it() } },
                onCompositeLocalModelClick = { uiController.onLocalModelClick() },
                onRemoteModelClick = { uiController.onRemoteModelClick() },
                onAiStudioModelClick = { uiController.onAIStudioModelClick() },
                modifier = modifier
            )
        }
    }
}
