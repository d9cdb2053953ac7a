/*
 * Shows a settings icon button that opens and closes a popup of agent options, placed just above
 * the button. The button records the layout coordinates of its container when it is placed. Once
 * the controller reports the dialog as showing and those coordinates exist, the dialog is composed
 * at an offset derived from them. The dialog walks controller.rows in order and draws a header or
 * an auto-approve checkbox for each item, and it draws nothing for any other item type. The
 * checkbox reads its value from the agent settings flow and reports changes through
 * controller.onAutoApproveToggled. Dismissing the popup calls hideDialog and sets a flag that the
 * next click on the button consumes.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListRow

import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A gear (settings) button which shows the dialog displayed by [AgentOptionsDialog]
 */
@Composable
fun AgentOptionsButton(controller: AgentOptionsDialogController, modifier: Modifier = Modifier) {
  // Holds parentLayoutCoordinates, so it stores the container's coordinates rather than the
  // button's own. It stays null until the first placement.
  var buttonCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
  var wasDialogJustDismissed by remember { mutableStateOf(false) }

  IconActionButton(
    key = AllIconsKeys.General.Settings,
    contentDescription = SmlBundle.message("sml.studiobot.timeline.query.optionsPopup.title"),
    onClick = {
      if (!wasDialogJustDismissed) {
        controller.toggleDialog()
      }
      wasDialogJustDismissed = false
    },
    modifier =
      modifier
        .testTag("chat.timeline.content.optionsButton.root")
        .pointerHoverIcon(PointerIcon.Default)
        .onPlaced { layoutCoordinates -> buttonCoordinates = layoutCoordinates.parentLayoutCoordinates }
        // Clicking the button while the dialog is open dismisses the dialog before the click
        // arrives; wasDialogJustDismissed keeps that click from reopening it. Entering the
        // button with the pointer clears the flag again.
        .onHover { isHovered ->
          if (isHovered) {
            wasDialogJustDismissed = false
          }
        },
    tooltip = { Text(SmlBundle.message("sml.studiobot.timeline.query.optionsPopup.title")) },
  )

  // Before onPlaced has run, the coordinates are null and the popup is not drawn, even when the
  // controller says it is showing.
  if (controller.isDialogShowing() && buttonCoordinates != null) {
    val density = LocalDensity.current
    val rowHeightPx = with(density) { JewelTheme.globalMetrics.rowHeight.toPx() }
    val dialogWidth = with(density) { AGENT_SETTINGS_DIALOG_WIDTH.toPx() }
    // Worked example: the top right corner is at (300, 40), the width converts to 220 px, there
    // are 2 rows and the row height is 24 px. Then x = 300 − 220 = 80 and y = 40 − 2.2 × 24 =
    // −12.8.
    AgentOptionsDialog(
      controller = controller,
      offset =
        buttonCoordinates!!.boundsInParent().topRight.run {
          // Align the popup's right edge with the button's top right corner and place it above
          // the button, one row height per dialog row.
          Offset(
            x = this.x - dialogWidth,
            y = this.y - (controller.rows.size + 0.2f) * rowHeightPx,
          )
        },
      onDismissRequest = {
        controller.hideDialog()
        wasDialogJustDismissed = true
      },
    )
  }
}

/**
 * The popup size and the left-edge offset both use this width, so changing it moves the popup as
 * well as resizing it.
 */
private val AGENT_SETTINGS_DIALOG_WIDTH = 220.dp

@Composable
fun AgentOptionsDialog(
  controller: AgentOptionsDialogController,
  offset: Offset,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // toInt truncates toward zero, so the −12.8 from the example becomes −12.
  val offsetInt = offset.run { IntOffset(x.toInt(), y.toInt()) }
  // The state is collected once for the whole dialog and passed down to each toggle row, so a new
  // value from the settings flow recomposes the dialog.
  val autoApproveState by controller.agentSettings.isAutoApproveEnabled().collectAsState()

  StyledPopup(
    offsetInt,
    modifier.testTag("chat.timeline.content.optionsButton.optionsDialog.root"),
    onDismissRequest,
    AGENT_SETTINGS_DIALOG_WIDTH,
  ) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
      // The list order sets the display order, and index feeds the per-row test tags. The offset
      // counts every entry in rows, including those the else branch skips, so a skipped item still
      // reserves a row of height above the button.
      controller.rows.forEachIndexed { index, item ->
        when (item) {
          is MainHeader -> MainHeaderRow()
          is AgentOptionsDialogSelectableItem.AutoApproveToggle ->
            AutoApproveToggleRow(item, controller, index, autoApproveState)
          else -> {}
        }
      }
    }
  }
}

@Composable
private fun MainHeaderRow() {
  // Nothing from the Header receiver is used in this block; the Row is tagged with a literal
  // string instead.
  with(LayoutTags.Timeline.Content.QueryBox.OptionsButton.OptionsDialog.Header) {
    Row(
      Modifier.testTag("chat.timeline.content.optionsButton.optionsDialog.header")
        .height(JewelTheme.globalMetrics.rowHeight)
        .fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Spacer(Modifier.width(5.dp))
      Text(
        text = SmlBundle.message("sml.studiobot.timeline.query.optionsPopup.title"),
        color = JewelTheme.globalColors.text.info,
        fontWeight = FontWeight.SemiBold,
        style = Typography.medium(),
      )
    }
  }
}

@Composable
private fun AutoApproveToggleRow(
  item: AgentOptionsDialogSelectableItem.AutoApproveToggle,
  controller: AgentOptionsDialogController,
  index: Int,
  autoApproveState: Boolean,
) {
  // Passing index builds tags specific to this row, so several toggle rows could be told apart.
  with(LayoutTags.Timeline.Content.QueryBox.OptionsButton.OptionsDialog.AutoApproveToggle(index)) {
    SelectableListRow(item, controller, Modifier.testTag(root)) {
      Spacer(Modifier.width(4.dp))

      CheckboxRow(
        text =
          SmlBundle.message("sml.studiobot.timeline.query.optionsPopup.autoApprove.title"),
        checked = autoApproveState,
        onCheckedChange = { checked -> controller.onAutoApproveToggled(item, checked) },
        modifier = Modifier.testTag("chat.timeline.content.optionsButton.optionsDialog.checkbox"),
      )
    }
  }
}
