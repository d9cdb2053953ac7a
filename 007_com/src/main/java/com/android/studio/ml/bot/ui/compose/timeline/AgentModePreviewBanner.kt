/*
 * Shows a dismissible agent-mode preview banner in the timeline and keeps it hidden once closed.
 * The dismissed flag is read from the application-level PropertiesComponent when the composable
 * enters composition and held in Compose state. The close callback updates both the state, which
 * hides the banner on the next recomposition, and the stored property, so later compositions start
 * hidden.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.DefaultBanner
import com.android.studio.ml.bot.ui.compose.components.rememberBannerStyle
import com.intellij.ide.util.PropertiesComponent
import icons.SmlIconsCompose
import kotlin.collections.emptyMap

private const val PREVIEW_BANNER_DISMISSED_PROPERTY = "AGENT_PREVIEW_BANNER_DISMISSED"

@Composable
internal fun AgentModePreviewBanner(modifier: Modifier = Modifier) {
    // Read once per composition entry; a later change to the stored property is not picked up
    // while this state lives.
    var bannerDismissed by remember {
        mutableStateOf(PropertiesComponent.getInstance().getBoolean(PREVIEW_BANNER_DISMISSED_PROPERTY, false))
    }

    val iconKey = SmlIconsCompose.AgentModePreviewBanner
    val bannerStyle =
        rememberBannerStyle(
            StudioBotComposeUi.BannerPanel.Preview.Background,
            StudioBotComposeUi.BannerPanel.Preview.Border,
            StudioBotComposeUi.BannerPanel.BorderWidth,
        )

    if (!bannerDismissed) {
        val iconTint = StudioBotComposeUi.BannerPanel.Preview.IconTint
        DefaultBanner(
            iconKey,
            LayoutTags.Timeline.Content.agentModePreviewBanner,
            modifier,
            bannerStyle,
            iconTint,
            iconKey.iconClass,
            {
                // Setting the state first removes the banner immediately, independent of the
                // persistence write below.
                bannerDismissed = true
                PropertiesComponent.getInstance().setValue(PREVIEW_BANNER_DISMISSED_PROPERTY, true)
            },
            emptyMap(),
        ) {
        }
    }
}
