// Stand-in for Jewel's banners: InformationInlineBanner, ErrorInlineBanner and WarningDefaultBanner, a
// coloured, bordered box holding a text (or content) with optional actions.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.DefaultBannerStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.defaultBannerStyle

@Composable
private fun BannerBox(
  style: DefaultBannerStyle,
  icon: IconKey?,
  modifier: Modifier,
  actions: (@Composable RowScope.() -> Unit)?,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(8.dp)
  Row(
    modifier.background(style.colors.background, shape).border(style.metrics.borderWidth, style.colors.border, shape).padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    if (icon != null) Icon(icon, null)
    Box(Modifier.weight(1f)) { content() }
    if (actions != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
  }
}

@Composable
fun InformationInlineBanner(
  text: String,
  modifier: Modifier = Modifier,
  actions: (@Composable RowScope.() -> Unit)? = null,
) = InformationInlineBanner(modifier = modifier, iconActions = actions) { Text(text) }

/**
 * The inline banners use the default banner style here, whereas Jewel gives inline banners a
 * separate inline banner style.
 */
@Composable
fun InformationInlineBanner(
  modifier: Modifier = Modifier,
  iconActions: (@Composable RowScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) = BannerBox(JewelTheme.defaultBannerStyle.information, AllIconsKeys.General.BalloonInformation, modifier, iconActions, content)

/** The form with the text and its actions in separate slots. */
@Composable
fun InformationInlineBanner(
  displayText: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  action: (@Composable RowScope.() -> Unit)? = null,
  additionalAction: (@Composable RowScope.() -> Unit)? = null,
  moreActions: (@Composable RowScope.() -> Unit)? = null,
) = BannerBox(
  JewelTheme.defaultBannerStyle.information, AllIconsKeys.General.BalloonInformation, modifier,
  { action?.invoke(this); additionalAction?.invoke(this); moreActions?.invoke(this) },
  displayText,
)

@Composable
fun ErrorInlineBanner(text: String, modifier: Modifier = Modifier) =
  BannerBox(JewelTheme.defaultBannerStyle.error, AllIconsKeys.General.BalloonError, modifier, null) { Text(text) }

@Composable
fun WarningDefaultBanner(text: String, modifier: Modifier = Modifier) =
  BannerBox(JewelTheme.defaultBannerStyle.warning, AllIconsKeys.General.Warning, modifier, null) { Text(text) }
