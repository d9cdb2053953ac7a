// Stand-in for Jewel's LinkStyle, LinkColors, LinkMetrics, LinkIcons and LinkUnderlineBehavior: how a link is drawn.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

class LinkStyle(
  val colors: LinkColors,
  val metrics: LinkMetrics,
  val icons: LinkIcons,
  val underlineBehavior: LinkUnderlineBehavior,
)

class LinkColors(
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val contentVisited: Color,
) {
  /** The text colour for [state]: disabled, pressed, hovered, focused, visited, else the plain one. */
  @androidx.compose.runtime.Composable
  fun contentFor(state: org.jetbrains.jewel.ui.component.LinkState): androidx.compose.runtime.State<Color> =
    androidx.compose.runtime.rememberUpdatedState(
      when {
        !state.isEnabled -> contentDisabled
        state.isPressed -> contentPressed
        state.isHovered -> contentHovered
        state.isFocused -> contentFocused
        state.isVisited -> contentVisited
        else -> content
      }
    )
}

class LinkMetrics(val focusHaloCornerSize: CornerSize, val textIconGap: Dp, val iconSize: DpSize)

class LinkIcons(val dropdownChevron: IconKey, val externalLink: IconKey)

enum class LinkUnderlineBehavior { ShowAlways, ShowOnHover }

private val linkBlue = Color(0xFF2E65D9)

/** The link style in force; the stand-in theme's by default. */
val LocalLinkStyle = staticCompositionLocalOf {
  // With no style provided, this stub falls back to fixed colours and metrics, unlike Jewel, whose
  // LocalLinkStyle throws when no style has been provided.
  LinkStyle(
    LinkColors(linkBlue, Color(0xFF8C8C8C), linkBlue, Color(0xFF1A4BB0), Color(0xFF1A4BB0), Color(0xFF7B3FB8)),
    LinkMetrics(CornerSize(2.dp), 2.dp, DpSize(16.dp, 16.dp)),
    LinkIcons(AllIconsKeys.General.ChevronDown, AllIconsKeys.Ide.External_link_arrow),
    LinkUnderlineBehavior.ShowOnHover,
  )
}
