/*
 * Shows the Agent Mode preview banner in the timeline: a text message and, at the row's far end,
 * Markdown taken from the product branding provider. The dismissed flag is read once from
 * PropertiesComponent into Compose state. Dismissing sets that state, which removes the banner on
 * recomposition, and writes the flag back so later compositions start hidden.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.DefaultBanner
import com.android.studio.ml.bot.ui.compose.components.rememberBannerStyle
import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent

import icons.SmlIconsCompose

import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Text

/**
 * Key for the persisted dismissal flag; a missing key reads as false, so the banner shows.
 */
private const val PREVIEW_BANNER_DISMISSED_PROPERTY = "AGENT_PREVIEW_BANNER_DISMISSED"

/**
 * The banner announcing the Agent Mode preview. Once dismissed, it stays hidden across sessions.
 */
@Composable
fun AgentModePreviewBanner(productBrandingProvider: ProductBrandingProvider, modifier: Modifier = Modifier) {
    // remember keeps the property read from repeating on each recomposition.
    var bannerDismissed by remember {
        mutableStateOf(
            PropertiesComponent.getInstance().getBoolean(PREVIEW_BANNER_DISMISSED_PROPERTY, false)
        )
    }
    val icon = SmlIconsCompose.agentModePreviewBanner
    val style = rememberBannerStyle(
        StudioBotComposeUi.BannerPanel.Preview.background,
        StudioBotComposeUi.BannerPanel.Preview.border,
        StudioBotComposeUi.BannerPanel.borderWidth,
    )
    // When dismissed, nothing is emitted, so the test tag is absent from the tree.
    if (!bannerDismissed) {
        // The remembered onDismiss lambda flips the local state first, then persists true.
        DefaultBanner(
            iconKey = icon,
            testTag = LayoutTags.Timeline.Content.agentModePreviewBanner,
            modifier = modifier,
            style = style,
            iconTint = StudioBotComposeUi.BannerPanel.Preview.iconTint,
            iconClass = icon.iconClass,
            onDismiss = remember { { bannerDismissed = true; PropertiesComponent.getInstance().setValue(PREVIEW_BANNER_DISMISSED_PROPERTY, true) } },
            emptyMap(),
        ) {
            Row {
                Text(SmlBundle.message("sml.studiobot.timeline.agentModePreviewBanner.main"))
                // weight(1f) fills the leftover row width, pushing the Markdown to the trailing
                // edge.
                Spacer(Modifier.weight(1f))
                // Clicked links are passed to BrowserUtil.browse.
                Markdown(
                    productBrandingProvider.agentModePreviewBanner,
                    modifier = Modifier.testTag(LayoutTags.Timeline.Content.agentModePreviewBanner.markdown),
                    onUrlClick = BrowserUtil::browse,
                )
            }
        }
    }
}
