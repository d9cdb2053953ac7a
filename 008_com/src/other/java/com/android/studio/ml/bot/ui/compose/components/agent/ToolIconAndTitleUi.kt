/*
 * Renders the header row of a tool call entry: an optional small icon followed by a title. The
 * public overloads take a KeyedIcon, an IconKey or a ready icon lambda, and each turns its input
 * into an optional RowScope icon lambda before reaching the slot-based overload that builds the
 * Row. When collapsed, the icon is drawn at 0.7 alpha and the title uses the tool foreground
 * colour. Whether an icon is present also decides if ToolTitle adds top padding to line up with
 * it.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import kotlin.ranges.coerceAtLeast
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

/**
 * Used as the icon size by both icon paths; the 8.dp in ToolTitle's padding is half of this size.
 */
val ToolCallIconSize = 16.dp

@Composable
fun ToolIconAndTitle(
  keyedIcon: KeyedIcon?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  // A null keyedIcon yields a null lambda, so the title is laid out without the icon-alignment
  // padding.
  val iconContent: (@Composable RowScope.() -> Unit)? =
    keyedIcon?.let {
      {
        KnownIcon(
          it as KnownIcon,
          modifier = Modifier.size(ToolCallIconSize).alpha(if (collapsed) 0.7f else 1f),
        )
      }
    }

  ToolIconAndTitle(
    iconContent = iconContent,
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
  )
}

@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  val iconContent: (@Composable RowScope.() -> Unit)? =
    if (icon != null) {
      { ToolIcon(icon, collapsed) }
    } else {
      null
    }

  ToolIconAndTitle(
    iconContent = iconContent,
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
  )
}

@Composable
fun ToolIcon(icon: IconKey, collapsed: Boolean) {
  Icon(
    icon,
    null,
    modifier = Modifier.size(ToolCallIconSize).alpha(if (collapsed) 0.7f else 1f),
  )
}

@VisibleForTesting
@Composable
fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
) {
  ToolIconAndTitle(iconContent = iconContent, modifier = modifier) {
    // Alignment padding is requested only when an icon lambda exists, since there is nothing to
    // line up with otherwise.
    ToolTitle(title, collapsed, singleLine, iconContent != null)
  }
}

@Composable
fun ToolTitle(
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  alignToIcon: Boolean,
  modifier: Modifier = Modifier,
) {
  val textStyle = JewelTheme.typography.medium

  val textColor =
    if (collapsed) {
      StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
    } else {
      JewelTheme.globalColors.text.normal
    }

  // Clip is chosen when multi-line because, with an unlimited line count, nothing is cut short to
  // need an ellipsis.
  val overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip
  val maxLines = if (singleLine) 1 else Int.MAX_VALUE

  // Shift the text down so its first line lines up with the centre of the icon.
  val modifier =
    if (alignToIcon) {
      val fontSizePx = textStyle.fontSize
      // Half the icon height minus half the font size in dp, less 1.dp; for example 13sp at font
      // scale 1 gives 8 - 6.5 - 1 = 0.5dp, while 20sp gives -3dp, which is then clamped to 0.
      val indentPx = 8.dp - (LocalDensity.current.toDp(fontSizePx) / 2f) - 1.dp
      modifier.padding(top = indentPx.coerceAtLeast(0.dp))
    } else {
      modifier
    }

  Text(
    title,
    modifier = modifier,
    color = textColor,
    overflow = overflow,
    maxLines = maxLines,
    style = textStyle,
  )
}

@Composable
fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  modifier: Modifier = Modifier,
  titleContent: @Composable () -> Unit,
) {
  // Keeps the title from being text-selectable even when the row sits inside a selectable area.
  DisableSelection {
    Row(
      modifier = modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Passing this gives the icon lambda its RowScope receiver.
      iconContent?.invoke(this)
      titleContent()
    }
  }
}
