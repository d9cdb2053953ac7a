/*
 * Renders a tier name as a small themed pill, and wraps that pill in a lingering tooltip that
 * shows the tier badge, a divider and a Markdown description. Link clicks in the description go to
 * a TierUpgradeController whose lifetime is tied to a disposable created and released with the
 * tooltip's composition. A private helper opens a URL and subscribes to the application message
 * bus. It refreshes the Gemini user info on the next IDE activation, then disconnects.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.TierTooltipData
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.ui.compose.timeline.TierUpgradeController
import com.android.tools.adtui.compose.LingeringTooltip
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

/**  Border radius for the tier banner pill. */
private val TIER_BANNER_RADIUS = CornerSize(4.dp)

/** Background color in light theme. */
private val TIER_BANNER_BG_LIGHT = Color(0xFFDCE2FF)

/** Background color in dark theme. */
private val TIER_BANNER_BG_DARK = Color(0xFF455399)

/** Horizontal padding inside the banner. */
private val TIER_BANNER_HORIZONTAL_PADDING = 6.dp

/** Vertical padding inside the banner. */
private val TIER_BANNER_VERTICAL_PADDING = 2.dp

/** Font size for banner text. */
private val TIER_BANNER_TEXT_SIZE = 11.sp

/** Font weight for banner text. */
private val TIER_BANNER_FONT_WEIGHT = FontWeight.SemiBold

/** Tooltip content offset from the banner. */
private val TOOLTIP_OFFSET_Y = (-8).dp

/**
 * The tier banner pill.
 *
 * Renders in themed colors with the given display text.
 */
@Composable
fun TierBadge(text: String, modifier: Modifier = Modifier) {
  // The fill and the text color both switch on JewelTheme.isDark, so the dark theme gets white
  // text on the darker blue. Padding comes after background in the chain, so the padded area is
  // filled too. With maxLines 1 and ellipsis, a long tier name is cut off instead of wrapping the
  // pill.
  Text(
    text = text,
    modifier = modifier
      .background(
        if (JewelTheme.isDark) TIER_BANNER_BG_DARK else TIER_BANNER_BG_LIGHT,
        RoundedCornerShape(TIER_BANNER_RADIUS))
      .padding(
        horizontal = TIER_BANNER_HORIZONTAL_PADDING,
        vertical = TIER_BANNER_VERTICAL_PADDING,
      )
      .testTag("chat.timeline.content.tierBanner"),
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    color = if (JewelTheme.isDark) Color.White else Color.Black,
    fontSize = TIER_BANNER_TEXT_SIZE,
    fontWeight = TIER_BANNER_FONT_WEIGHT,
  )
}

/**
 * Wraps [content] (the tier banner) with a lingering tooltip showing [TierTooltipContent]
 * for [data].
 */
@Composable
fun TierBadgeTooltip(
  userInfo: GeminiUserInfo,
  data: TierTooltipData,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // The tooltip's top center is aligned to the banner's top center, then shifted up by 8dp through
  // the negative offset.
  LingeringTooltip(
    tooltip = {
      TierTooltipContent(userInfo, data)
    },
    modifier = modifier,
    tooltipPlacement = TooltipPlacement.ComponentRect(
      anchor = Alignment.TopCenter,
      alignment = Alignment.TopCenter,
      offset = DpOffset(0.dp, TOOLTIP_OFFSET_Y),
    ),
    content = content,
  )
}

/**
 * Stacks three parts in a column capped at 300dp wide with 10dp gaps: the tier name as a badge, a
 * divider, then the Markdown description.
 */
@VisibleForTesting
@Composable
fun TierTooltipContent(userInfo: GeminiUserInfo, data: TierTooltipData, modifier: Modifier = Modifier) {
  Column(
    modifier = modifier
      .widthIn(max = 300.dp)
      .padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
        TierBadge(
          modifier = Modifier.testTag("tier_banner"),
          text = data.tierName,
        )
    }

    // The divider uses the theme's normal border color, so it follows the light or dark theme.
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = JewelTheme.globalColors.borders.normal,
    )

    // remember keeps one disposable across recompositions. The DisposableEffect keyed on it
    // disposes it when this content leaves composition, and that also disposes the controller
    // registered under it below.
    val parentDisposable = remember { Disposer.newDisposable() }
    DisposableEffect(parentDisposable) {
      onDispose { Disposer.dispose(parentDisposable) }
    }
    // The controller is created once per composition and registered as a child of
    // parentDisposable, so it cannot outlive the tooltip content.
    val upgradeController = remember { TierUpgradeController().also { Disposer.register(parentDisposable, it) } }
    // Every link clicked in the description is passed to the controller with the TIER_CHIP flow
    // and the clicked URL, instead of being opened here.
    Markdown(
      modifier = Modifier.testTag("tier_description"),
      markdown = data.descriptionMarkdown,
      onUrlClick = { upgradeController.onUpgradeLinkClick(UserTierUpgradeEvent.UpgradeFlow.TIER_CHIP, it) },
    )
  }
}

/**
 * Opens [url] in a browser and refreshes the user info once the IDE is activated again.
 */
private fun onUpgradeLinkClick(url: String, parentDisposable: Disposable) {
  // The connection is bound to parentDisposable, so disposing it also drops the subscription, even
  // if the IDE is never activated again.
  val connection = ApplicationManager.getApplication().messageBus.connect(parentDisposable)
  connection.subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
    // Runs on the first activation after subscribing. The refresh is launched on a new
    // Default-dispatcher scope, so this listener callback does not block.
    override fun applicationActivated(ideFrame: IdeFrame) {
      CoroutineScope(Dispatchers.Default).launch {
        GeminiUserInfoProvider.current().refreshUserInfo(UserTierUpgradeEvent.UpgradeFlow.TIER_CHIP)
      }
      // Disconnecting after the first activation means later activations do not trigger repeated
      // refreshes.
      connection.disconnect()
    }
  })
  // The subscription is made before the browser opens, so an activation on return is not missed.
  // In unit test mode, only the browse call is skipped, and the listener stays registered.
  if (!ApplicationManager.getApplication().isUnitTestMode) {
    BrowserUtil.browse(url)
  }
}
