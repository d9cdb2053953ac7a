/*
 * Shows the enterprise onboarding step where the user picks a cloud project, wrapping a
 * GcpProjectSelectionController in a scrollable page. The controller's selected project name is
 * collected once as Compose state. That state goes to DasherOnboardingContent, where the selection
 * is made, and it also decides whether Next is enabled. The page itself never changes the
 * selection: the back and next buttons only call the caller's callbacks, so moving between pages
 * is left to the caller.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.intellij.openapi.project.Project

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/** A wrapper page for the GCP project selection controller. */
@Composable
fun DasherProjectSelectionPage(
  project: Project,
  userName: String?,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
  gcpProjectSelectionController: GcpProjectSelectionController =
    GcpProjectSelectionController(project, true),
) {

  // Kotlin evaluates the default argument on every call, so each recomposition may build a new
  // controller, but remember keeps only the first instance. A different controller passed in later
  // is ignored.
  val controller = remember { gcpProjectSelectionController }
  // Subscribes to the controller's selected-name flow so this page recomposes whenever the
  // selection changes. A null value means no project is chosen yet.
  val projectState = controller.selectedProjectName.collectAsState()
  // One scroll state is shared by the scrim modifier and the container, so the scrim follows the
  // container's real scroll position.
  val contentScrollState = rememberScrollState()

  VerticallyScrollableContainer(
    modifier =
      modifier
        .verticalScrollScrim(contentScrollState, JewelTheme.globalColors.panelBackground)
        .testTag("chat.login.projectSelectionPage"),
    scrollState = contentScrollState,
  ) {
    // The Box takes the full width with 40dp padding, and the Column inside is centred
    // horizontally with its width clamped between 300dp and 500dp.
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.TopStart) {
      Column(
        modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The greeting starts out visible.
        val greetingVisibleState = remember { MutableTransitionState(true) }

        Greeting(
          userName = userName,
          greetingStyle = Typography.customHeader(48.sp),
          secondLineGreeting = GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.secondLine"),
          secondLineGreetingStyle = Typography.customHeader(28.sp),
          visibilityState = greetingVisibleState,
        )

        Spacer(Modifier.height(45.dp))

        OnboardingBox(
          modifier = Modifier.align(Alignment.CenterHorizontally),
          cornerSize = CornerSize(8.dp),
        ) {
          // Gets the same controller and state object as the Next button below, so a selection
          // made inside this content enables Next on the next recomposition.
          DasherOnboardingContent(controller, projectState)
        }

        Spacer(Modifier.height(20.dp))

        Row(
          modifier = Modifier.padding(horizontal = 10.dp).align(Alignment.End),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top,
        ) {
          OutlinedButton(
            onClick = onBackClick,
            modifier = Modifier.testTag("chat.onboarding.scaffold.backButton"),
          ) {
            backButtonContent()
          }
          // Next stays disabled until the collected project name is non-null. For example, it
          // starts disabled when nothing is selected and turns enabled once the controller emits a
          // name.
          DefaultButton(
            onClick = onNextClick,
            modifier = Modifier.testTag("chat.onboarding.scaffold.nextButton"),
            enabled = projectState.value != null,
          ) {
            nextButtonContent()
          }
        }
      }
    }
  }
}
