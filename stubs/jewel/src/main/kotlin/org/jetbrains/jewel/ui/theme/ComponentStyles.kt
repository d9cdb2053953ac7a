// Stand-in for Jewel's theme style accessors (org.jetbrains.jewel.ui.theme): each component's style in the
// stand-in's light or dark theme.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.BadgeStyle
import org.jetbrains.jewel.ui.component.styling.BadgeStyles
import org.jetbrains.jewel.ui.component.styling.BannerColors
import org.jetbrains.jewel.ui.component.styling.BannerMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CheckboxMetrics
import org.jetbrains.jewel.ui.component.styling.CheckboxStyle
import org.jetbrains.jewel.ui.component.styling.ColorPalette
import org.jetbrains.jewel.ui.component.styling.DefaultBannerStyle
import org.jetbrains.jewel.ui.component.styling.DefaultBannerStyles
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerColors
import org.jetbrains.jewel.ui.component.styling.PopupContainerMetrics
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.RadioButtonMetrics
import org.jetbrains.jewel.ui.component.styling.RadioButtonStyle
import org.jetbrains.jewel.ui.component.styling.SimpleListItemColors
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle
import org.jetbrains.jewel.ui.component.styling.TabStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.component.styling.TextFieldColors
import org.jetbrains.jewel.ui.component.styling.TextFieldMetrics
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle

private fun buttonStyle(bg: Color, bgHover: Color, content: Color, border: Color, dark: Boolean): ButtonStyle {
  val disabledBg = SolidColor(if (dark) Color(0xFF393B40) else Color(0xFFEBECF0))
  return ButtonStyle(
    ButtonColors(
      background = SolidColor(bg), backgroundDisabled = disabledBg, backgroundFocused = SolidColor(bg),
      backgroundPressed = SolidColor(bgHover), backgroundHovered = SolidColor(bgHover),
      content = content, contentDisabled = Color(0xFF8C8C8C), contentFocused = content, contentPressed = content,
      contentHovered = content,
      border = SolidColor(border), borderDisabled = disabledBg, borderFocused = SolidColor(Color(0xFF3574F0)),
      borderPressed = SolidColor(border), borderHovered = SolidColor(border),
    ),
    ButtonMetrics(CornerSize(4.dp), PaddingValues(horizontal = 14.dp, vertical = 4.dp), DpSize(72.dp, 28.dp), 1.dp, 2.dp),
    Stroke.Alignment.Center,
  )
}

/**
 * Each style accessor here builds its style from fixed colours picked only by isDark. Jewel's
 * accessors instead return the style that the current theme provides through composition locals.
 * So a style that a theme or a caller installs never reaches these getters, apart from linkStyle,
 * which reads LocalLinkStyle.
 */
val JewelTheme.Companion.defaultButtonStyle: ButtonStyle
  @Composable get() = buttonStyle(Color(0xFF3574F0), Color(0xFF2F66D6), Color.White, Color(0xFF3574F0), isDark)

val JewelTheme.Companion.outlinedButtonStyle: ButtonStyle
  @Composable get() =
    if (isDark) buttonStyle(Color(0xFF2B2D30), Color(0xFF393B40), Color(0xFFDFE1E5), Color(0xFF5E6166), true)
    else buttonStyle(Color.White, Color(0xFFEBECF0), Color(0xFF1E1F22), Color(0xFFC9CCD6), false)

val JewelTheme.Companion.iconButtonStyle: IconButtonStyle
  @Composable get() {
    val hover = if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5)
    val t = Color.Transparent
    return IconButtonStyle(
      IconButtonColors(
        foregroundSelectedActivated = Color.White, background = t, backgroundDisabled = t, backgroundSelected = hover,
        backgroundSelectedActivated = Color(0xFF3574F0), backgroundFocused = t, backgroundPressed = hover,
        backgroundHovered = hover, border = t, borderDisabled = t, borderSelected = hover,
        borderSelectedActivated = Color(0xFF3574F0), borderFocused = Color(0xFF3574F0), borderPressed = hover,
        borderHovered = hover,
      ),
      IconButtonMetrics(CornerSize(4.dp), 1.dp, PaddingValues(2.dp), DpSize(24.dp, 24.dp)),
    )
  }

val JewelTheme.Companion.linkStyle: LinkStyle
  @Composable get() = LocalLinkStyle.current

private fun fieldColors(dark: Boolean): TextFieldColors {
  val bg = if (dark) Color(0xFF2B2D30) else Color.White
  val fg = if (dark) Color(0xFFDFE1E5) else Color(0xFF1E1F22)
  val border = if (dark) Color(0xFF5E6166) else Color(0xFFC9CCD6)
  val focus = Color(0xFF3574F0)
  val disabled = Color(0xFF8C8C8C)
  return TextFieldColors(
    background = bg, backgroundDisabled = bg, backgroundFocused = bg, backgroundPressed = bg, backgroundHovered = bg,
    content = fg, contentDisabled = disabled, contentFocused = fg, contentPressed = fg, contentHovered = fg,
    border = border, borderDisabled = border, borderFocused = focus, borderPressed = border, borderHovered = border,
    caret = fg, caretDisabled = disabled, caretFocused = fg, caretPressed = fg, caretHovered = fg,
    placeholder = disabled,
  )
}

val JewelTheme.Companion.textAreaStyle: TextAreaStyle
  @Composable get() = TextAreaStyle(fieldColors(isDark), TextAreaMetrics(1.dp, PaddingValues(6.dp), CornerSize(4.dp), DpSize(144.dp, 28.dp)))

val JewelTheme.Companion.textFieldStyle: TextFieldStyle
  @Composable get() = TextFieldStyle(fieldColors(isDark), TextFieldMetrics(1.dp, PaddingValues(horizontal = 8.dp, vertical = 4.dp), CornerSize(4.dp), DpSize(144.dp, 28.dp)))

val JewelTheme.Companion.defaultBannerStyle: DefaultBannerStyles
  @Composable get() {
    val dark = isDark
    fun s(lightBg: Long, darkBg: Long, border: Long) =
      DefaultBannerStyle(BannerColors(Color(if (dark) darkBg else lightBg), Color(border)), BannerMetrics(1.dp))
    return DefaultBannerStyles(
      information = s(0xFFF5F8FE, 0xFF25324D, 0xFF3574F0),
      success = s(0xFFF2FCF3, 0xFF253627, 0xFF5FB865),
      warning = s(0xFFFFF6E5, 0xFF3D3223, 0xFFE0A000),
      error = s(0xFFFFF7F7, 0xFF402929, 0xFFE55765),
    )
  }

val JewelTheme.Companion.defaultTabStyle: TabStyle
  @Composable get() =
    if (isDark) TabStyle(Color(0xFF2B2D30), Color(0xFF393B40), Color(0xFFDFE1E5), Color(0xFF3574F0))
    else TabStyle(Color(0xFFF7F8FA), Color(0xFFDFE1E5), Color(0xFF1E1F22), Color(0xFF3574F0))

val JewelTheme.Companion.simpleListItemStyle: SimpleListItemStyle
  @Composable get() = SimpleListItemStyle(
    SimpleListItemColors(Color.Transparent, Color(0xFF3574F0), if (isDark) Color(0xFFDFE1E5) else Color(0xFF1E1F22), Color.White)
  )

val JewelTheme.Companion.popupContainerStyle: PopupContainerStyle
  @Composable get() = PopupContainerStyle(
    PopupContainerColors(
      background = if (isDark) Color(0xFF2B2D30) else Color.White,
      border = if (isDark) Color(0xFF5E6166) else Color(0xFFC9CCD6),
      shadow = Color(0x40000000),
    ),
    PopupContainerMetrics(cornerSize = 8.dp, borderWidth = 1.dp, shadowSize = 8.dp),
  )

val JewelTheme.Companion.radioButtonStyle: RadioButtonStyle
  @Composable get() = RadioButtonStyle(RadioButtonMetrics(DpSize(16.dp, 16.dp), 6.dp))

val JewelTheme.Companion.checkboxStyle: CheckboxStyle
  @Composable get() = CheckboxStyle(CheckboxMetrics(DpSize(16.dp, 16.dp), 6.dp))

val JewelTheme.Companion.badgeStyle: BadgeStyles
  @Composable get() = BadgeStyles(
    purpleSecondary = BadgeStyle(if (isDark) Color(0xFF3D2F52) else Color(0xFFEFE5FF), if (isDark) Color(0xFFD4B8FF) else Color(0xFF55339C))
  )

val JewelTheme.Companion.colorPalette: ColorPalette
  @Composable get() = ColorPalette(
    if (isDark) listOf(0xFF1E1F22, 0xFF2B2D30, 0xFF393B40, 0xFF43454A, 0xFF4E5157, 0xFF5A5D63, 0xFF6F737A).map { Color(it) }
    else listOf(0xFFFFFFFF, 0xFFF7F8FA, 0xFFEBECF0, 0xFFDFE1E5, 0xFFD3D5DB, 0xFFC9CCD6, 0xFFA8ADBD).map { Color(it) }
  )
