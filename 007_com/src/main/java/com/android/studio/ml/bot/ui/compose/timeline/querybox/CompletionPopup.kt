/*
 * Renders a non-focusable popup that lists a CompletionPopupController's items as category headers
 * and selectable completion rows. CompletionPopup reads the controller's items, positions the
 * popup with an offset-based provider, and routes each item by type to CategoryHeader or
 * CompletionItem, passing its list index for test tags. Hovering a completion calls the
 * controller's selectItem, clicking calls onAcceptCompletion, and a row's highlight comes from
 * item.isSelected. A completion row shows a module label and icon only when its reference is a
 * ContextReference with a non-null, non-empty module name.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.ContextReference
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupItem.Category
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupItem.Completion
import com.android.studio.ml.util.Icon

import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.SimpleListItem
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A popup component for displaying query completions. */
@Composable
fun CompletionPopup(
  completionPopupController: CompletionPopupController,
  offset: IntOffset,
  onDismissRequest: () -> Unit,
  onAcceptCompletion: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no items the function returns before PopupContainer is composed, so no empty popup frame
  // is shown.
  if (completionPopupController.items.isEmpty()) {
    return
  }

  // Keying remember on offset rebuilds the position provider only when the offset changes;
  // recompositions with the same offset reuse it.
  val alignmentOffsetPositionProvider =
    remember(offset) { AlignmentOffsetPositionProvider(Alignment.TopStart, offset) }

  // Setting focusable = false keeps focus with the component that already had it, so typing
  // continues there while the popup is open.
  PopupContainer(
    onDismissRequest = onDismissRequest,
    horizontalAlignment = Alignment.Start,
    modifier =
      modifier
        .width(StudioBotComposeUi.Timeline.QueryBox.completionPopupWidth)
        .testTag("chat.timeline.content.completionPopup.root"),
    popupProperties = PopupProperties(focusable = false),
    popupPositionProvider = alignmentOffsetPositionProvider,
  ) {
    LazyColumn(modifier = Modifier.padding(4.dp)) {
      // The index counts categories and completions together. For [Category, Completion,
      // Completion, Category], the indices are 0 to 3, so the second header gets index 3 and a
      // divider.
      completionPopupController.items.forEachIndexed { index, item ->
        item {
          when (item) {
            is Category -> {
              CategoryHeader(
                item = item,
                index = index,
              )
            }
            is Completion -> {
              CompletionItem(
                item = item,
                index = index,
                onHover = { completionPopupController.selectItem(item) },
                onClick = { onAcceptCompletion() },
              )
            }
          }
        }
      }
    }
  }
}

/** Composable function to render a category header. */
@Composable
private fun CategoryHeader(
  item: Category,
  index: Int,
  modifier: Modifier = Modifier,
) {
  val tag =
    LayoutTags.Timeline.Content.QueryBox.CompletionPopup.Category(index)
  Column(modifier = modifier) {
    // Every category except the first is separated from the previous one by a divider
    if (index > 0) {
      Row(modifier = Modifier.padding(vertical = 5.dp)) {
        Divider(
          orientation = Orientation.Horizontal,
          modifier = Modifier.padding(horizontal = 5.dp).fillMaxWidth(),
          color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
          thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
        )
      }
    }

    // The theme's row height matches the header to list rows, and its 5dp start padding lines up
    // with the 5dp leading spacer in completion rows.
    Row(
      modifier =
        Modifier.testTag(tag.root)
          .height(JewelTheme.globalMetrics.rowHeight)
          .fillMaxWidth()
          .padding(start = 5.dp),
    ) {
      Text(
        text = item.category.title,
        modifier = Modifier.testTag(tag.name),
        color = JewelTheme.globalColors.text.info,
      )
    }
  }
}

/** Composable function to render a completion item. */
@Composable
private fun CompletionItem(
  item: Completion,
  index: Int,
  onHover: () -> Unit,
  onClick: () -> Unit,
) {
  // This is the base spacing unit; the gap before the module label uses twice this value (10dp).
  val baseHorizontalSpacerSize = 5.dp

  val tag =
    LayoutTags.Timeline.Content.QueryBox.CompletionPopup.CompletionOption(index)

  SimpleListItem(
    selected = item.isSelected,
    modifier =
      Modifier.testTag(tag.root)
        .fillMaxWidth()
        .onClick { onClick() }
        .onHover { isEnter ->
          if (isEnter) {
            // Only entering the row selects it; leaving does nothing, so the selection stays on
            // the last hovered row.
            onHover()
          }
        },
  ) {
    val completionName = item.reference.shortName
    // A smart cast reads moduleName only for a ContextReference; other references or a null name
    // give an empty string, which hides the module section below.
    val moduleName = if (item.reference is ContextReference) {
      item.reference.moduleName ?: ""
    } else {
      ""
    }
    val details = item.reference.detailedName

    Row(verticalAlignment = Alignment.CenterVertically) {
      Spacer(Modifier.width(baseHorizontalSpacerSize))

      // Without an icon, both the icon and its trailing spacer are skipped, so the name follows
      // the leading spacer directly.
      item.reference.icon?.let {
        Icon(it, Modifier.size(16.dp))
        Spacer(Modifier.width(baseHorizontalSpacerSize))
      }

      Text(
        text = completionName,
        modifier = Modifier.testTag(tag.name),
        color = JewelTheme.globalColors.text.normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )

      Spacer(Modifier.width(baseHorizontalSpacerSize))

      // With weight(1F), the details text takes the leftover width, so it shrinks and ellipsizes
      // first while the name and module label keep their natural width.
      Text(
        text = details,
        modifier = Modifier.testTag(tag.details)
          .weight(1F),
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )

      // This 10dp gap is added even when the module section is hidden.
      Spacer(Modifier.width(baseHorizontalSpacerSize * 2))
      if (moduleName.isNotEmpty()) {
        Text(
          text = moduleName,
          color = JewelTheme.globalColors.text.normal,
          maxLines = 1,
        )

        Spacer(Modifier.width(baseHorizontalSpacerSize))

        // The moduleIcon check repeats the type test; when it yields null, the generic module node
        // icon is shown instead.
        val icon = if (item.reference is ContextReference) {
          item.reference.moduleIcon
        } else {
          null
        }

        if (icon != null) {
          Icon(icon)
        } else {
          Icon(AllIconsKeys.Nodes.Module, contentDescription = null)
        }
        Spacer(Modifier.width(baseHorizontalSpacerSize))
      }
    }
  }
}
