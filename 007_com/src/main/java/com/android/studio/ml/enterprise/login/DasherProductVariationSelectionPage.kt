/*
 * Renders an onboarding page where the user picks a product variant, free or business, before
 * continuing. A greeting sits above an options box, and that box is handed the shared selection
 * holder. The footer's Next button reads that holder when clicked and calls the matching callback,
 * while Back calls onBackClick directly. The whole column scrolls inside a container whose scrim
 * is tied to the same scroll state.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * The chosen variant lives only in this composition, so it returns to null if the page leaves
 * composition; callers learn the choice only through onSelectFree or onSelectBusiness when Next is
 * clicked.
 */
@Composable
fun DasherProductVariationSelectionPage(
    userName: String?,
    applicationName: String,
    onBackClick: () -> Unit,
    onSelectFree: () -> Unit,
    onSelectBusiness: () -> Unit,
    modifier: Modifier = Modifier,
    onUrlClick: (String) -> Unit = {},
) {
    // Null means nothing has been chosen yet; ProductVariantSelectionContent receives the holder
    // itself rather than its current value, and this page recomposes whenever the value changes.
    val selection = remember { mutableStateOf<ProductVariant?>(null) }

    // One scroll state is shared by the container and the scrim modifier, so the scrim follows the
    // real scroll position.
    val contentScrollState = rememberScrollState()
    VerticallyScrollableContainer(
        modifier = modifier.verticalScrollScrim(
          scrollState = contentScrollState,
          color = JewelTheme.globalColors.panelBackground
        )
          .testTag("chat.login.tierSelectionPage"),
        scrollState = contentScrollState
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(40.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // widthIn keeps the column between 300 and 500 dp and centres it inside the 40 dp
            // padded Box, so wide windows do not stretch the content.
            Column(
                modifier = Modifier.widthIn(300.dp, 500.dp).align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Starting as true shows the greeting as already visible; remember keeps the same
                // transition state across recompositions.
                val visible = remember { MutableTransitionState(true) }
                Greeting(
                    userName = userName,
                    greetingStyle = Typography.customHeader(48.sp),
                    secondLineGreeting = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.secondLine"),
                    secondLineGreetingStyle = Typography.customHeader(28.sp),
                    visibilityState = visible
                )
                Spacer(Modifier.height(45.dp))

                // tier options
                OnboardingBox(
                    modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(300.dp, 500.dp),
                    cornerSize = CornerSize(8.dp),
                ) {
                    ProductVariantSelectionContent(applicationName, onUrlClick, selection = selection)
                }

                // footer
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp).align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = onBackClick, modifier = Modifier.testTag("chat.onboarding.scaffold.backButton")) {
                        backButtonContent()
                    }
                    val havSelection = selection.value != null
                    // Keyed on both callbacks, so a new lambda is built only when different
                    // callbacks are passed in. selection.value is read inside the lambda at click
                    // time, so the cached lambda still sees the latest choice. A null selection
                    // falls to the else branch and does nothing.
                    val onNextClick = remember(onSelectFree, onSelectBusiness) {
                        {
                            when (selection.value) {
                                ProductVariant.Free -> onSelectFree()
                                ProductVariant.Business -> onSelectBusiness()
                                else -> {}
                            }
                        }
                    }
                    // The button is enabled only once any variant has been chosen, since
                    // havSelection is recomputed from selection.value on each recomposition.
                    DefaultButton(
                        onClick = onNextClick,
                        modifier = Modifier.testTag("chat.onboarding.scaffold.nextButton"),
                        enabled = havSelection
                    ) {
                        nextButtonContent()
                    }
                }
            }

        }

    }
}
