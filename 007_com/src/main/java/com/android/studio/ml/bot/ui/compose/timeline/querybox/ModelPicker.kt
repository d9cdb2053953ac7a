/*
 * Shows the query box's model-picker button and, when it is toggled, a popup that lists the model
 * choices. ModelPicker derives two pieces of state: the models on offer, from the
 * bring-your-own-key flag and the API key flow, and the active model id, refreshed on settings
 * notifications. Both feed a ModelPickerDialogController, which holds isDialogShowing and the
 * rows. The popup is placed from the button's measured coordinates, and ModelPickerDialog hands
 * each row to a header, model or add-key composable. A dismissal flag makes the first button click
 * after the popup closes not toggle it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.defaultModelId
import com.android.studio.ml.bot.displayName
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListRow
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Serves both as the popup's width and in the x offset, so that the popup's right edge lines up
 * with the button's right edge.
 */
internal val MODEL_PICKER_DIALOG_WIDTH = 300.dp

/** The Model Picker, displayed in the bottom-left of the QueryBox. */
@Composable
fun ModelPicker(
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  geminiApiKeyService: GeminiApiKeyService = GeminiApiKeyService.getInstance(),
  chatModelPicker: ChatModelPicker = ChatModelPicker.getInstance(),
  notificationService: StudioBotSettingsNotificationService =
    StudioBotSettingsNotificationService.getInstance(),
) {
  val scope = rememberCoroutineScope()

  // Produces a list of [ModelId]s available to the user
  val models by
    produceState<List<ModelId>>(initialValue = emptyList()) {
      // With the flag off, no key flow is collected and the list stays empty for as long as this
      // producer runs.
      if (!studioBotFlags.isBringYourOwnKeyEnabled()) {
        value = emptyList()
        return@produceState
      }

      // collectLatest recomputes the list on each key-state emission. With a key, every ModelId
      // entry is listed, sorted by display name in descending order. Without a key, only
      // defaultModelId is listed.
      geminiApiKeyService.hasGeminiApiKey.collectLatest { configured ->
        val supportedModels =
          when (configured) {
            true -> ModelId.entries.sortedByDescending { it.displayName() }
            false -> listOf(defaultModelId)
          }
        value = supportedModels
      }
    }

  // The model currently being displayed.
  // Initialize with the active model and update it whenever notificationService reports a change.

  // Create a Disposable for the activeModel producer.
  // Ensures `notificationService.notificationsFlow` listeners are cleaned up promptly when the
  // ModelPicker leaves composition.
  val disposable: Disposable =
    remember { Disposer.newDisposable("Model picker - activeModel producer") }
  // The disposable is also passed as a produceState key. Because it is remembered, the producer
  // does not restart on recomposition, and disposing it when the picker leaves composition
  // releases the notification listeners.
  DisposableEffect(disposable) { onDispose { Disposer.dispose(disposable) } }
  val activeModelId by
    produceState(initialValue = chatModelPicker.currentChatModel()?.id, disposable) {
      // On every settings notification the current model is read again. The state is written only
      // when the id actually differs from the last one.
      notificationService.notificationsFlow(disposable).collectLatest {
        val lastActiveModelId = value
        val newActiveModel = chatModelPicker.currentChatModel()?.id
        if (lastActiveModelId != newActiveModel) {
          value = newActiveModel
        }
      }
    }

  // The controller is rebuilt whenever any key changes, including models or activeModelId. The new
  // instance replaces the old one, so any state the controller holds, such as isDialogShowing,
  // comes from the fresh instance.
  val controller =
    remember(projectProvider, scope, chatModelPicker, studioBotFlags, geminiApiKeyService, models, activeModelId) {
      ModelPickerDialogController(projectProvider, scope, chatModelPicker, studioBotFlags, geminiApiKeyService, models, activeModelId)
    }

  // Offset at which to anchor the Dialog
  var buttonCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

  // Set when the popup is dismissed, so the next button click is swallowed instead of toggling.
  // Hovering the button clears it again.
  var wasDialogJustDismissed by remember { mutableStateOf(false) }

  // Whether or not the toggle runs, the flag is reset, so at most one click is ignored after each
  // dismissal.
  val onButtonClick: () -> Unit = {
    if (!wasDialogJustDismissed) {
      controller.isDialogShowing = !controller.isDialogShowing
    }
    wasDialogJustDismissed = false
  }

  // The Model Picker Button to be clicked, which opens the Dialog
  val button =
    modifier
      .testTag("chat.timeline.content.modelPicker.button")
      .pointerHoverIcon(PointerIcon.Default)
      .onPlaced { buttonCoordinates = it }
      .onHover { if (it) wasDialogJustDismissed = false }

  IconButton(onClick = onButtonClick, modifier = button) {
    Row(modifier = Modifier.padding(start = 6.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
        modifier = Modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Button.activeModelName),
        text = activeModelId?.displayName() ?: "No active model",
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        style = Typography.medium(),
      )
      Spacer(modifier = Modifier.width(2.dp))
      Icon(key = AllIconsKeys.General.ChevronDown, contentDescription = null)
    }
  }

  // The Dialog to select a model
  if (controller.isDialogShowing) {
    // Nothing is shown until onPlaced has reported the button's coordinates at least once.
    buttonCoordinates?.let { placementCoords ->
      val rowHeight = with(LocalDensity.current) { JewelTheme.globalMetrics.rowHeight.toPx() }
      val dialogWidthPx = with(LocalDensity.current){ MODEL_PICKER_DIALOG_WIDTH.toPx() }
      // Anchor the dialog's right edge to the button's right edge and place it above the button,
      // reserving one row per item plus one extra row.
      val dialogOffset =
        placementCoords.boundsInParent().topRight.let {
          // Worked example at density 1: topRight (400, 600), width 300px, rowHeight 24px and 3
          // rows give x = 400 - 300 = 100 and y = 600 - 4 * 24 = 504. The coordinates are relative
          // to the button's parent.
          Offset(x = it.x - dialogWidthPx, y = it.y - (controller.rows.size + 1) * rowHeight)
        }
      ModelPickerDialog(
        controller = controller,
        offset = dialogOffset,
        onDismissRequest = {
          controller.isDialogShowing = false
          wasDialogJustDismissed = true
        }
      )
    }
  }
}

/** A popup placed at [offset], listing the rows of [controller]. */
@Composable
fun ModelPickerDialog(
  controller: ModelPickerDialogController,
  offset: Offset,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The float offset is truncated toward zero into whole pixels for the popup position.
  StyledPopup(
    offset = IntOffset(offset.x.toInt(), offset.y.toInt()),
    modifier = modifier.testTag("chat.timeline.content.modelPicker.dialog.dialog"),
    onDismissRequest = onDismissRequest,
    width = MODEL_PICKER_DIALOG_WIDTH,
  ) {
    Column( modifier =
              Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
      // The index is kept so that a divider goes before the default model only when that model is
      // not the first row.
      for((index, item) in controller.rows.withIndex()) {
        when (item) {
          is Header -> {
            // Any row type besides Header and the two selectable items falls to the else branch
            // and draws nothing.
            HeaderRow() // Header isn't clickable and so is just a Composable.
          }
          is ModelPickerDialogSelectableItem.ModelItem -> {
            ModelOptionRow(
              item = item,
              controller = controller,
              addDivider = item.modelId == defaultModelId && index > 0
            )
          }
          is ModelPickerDialogSelectableItem.AddApiKeyItem -> {
            AddApiKeyRow(item = item, controller = controller)
          }
          else -> {}
        }
      }
    }
  }
}

@Composable
private fun ModelOptionRow(item: ModelPickerDialogSelectableItem.ModelItem, controller: ModelPickerDialogController, addDivider: Boolean) {
  // The divider is drawn above the row it belongs to, separating the default model from the rows
  // listed before it.
  if (addDivider) {
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
      color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
      thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
    )
  }
  val modelName = item.modelId.displayName()
  // The test tag is built from the display name and the active flag, so tests can find the row for
  // a given model and tell whether it shows the check.
  SelectableListRow(
    item,
    controller,
    modifier =
      Modifier.testTag(
        LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.ModelRow(modelName, item.isActiveModel).root
      ),
  ) {
    // First, a spacer.
    Spacer(modifier = Modifier.width(8.dp))

    // The 16dp spacer in the else branch is there so that model names start at the same x position
    // in every row, checked or not.
    if (item.isActiveModel) {
      // Then, render a check.
      Icon(key = AllIconsKeys.Actions.Checked, contentDescription = "")
    } else {
      // If there's no check, use an empty spacer for consistency.
      Spacer(modifier = Modifier.width(16.dp))
    }

    // Then, a spacer between the icon and text.
    Spacer(modifier = Modifier.width(6.dp))
    Text(modelName)
    Spacer(modifier = Modifier.width(8.dp))
  }
}

@Composable
private fun HeaderRow() {
  // The header's height is the theme rowHeight, the same unit ModelPicker reserves per row when it
  // computes the popup's vertical offset.
  return Row(modifier=Modifier.fillMaxWidth().height(JewelTheme.globalMetrics.rowHeight), verticalAlignment = Alignment.CenterVertically )  {
    Text(
      modifier = Modifier.padding(start = 8.dp),
      text = SmlBundle.message("sml.studiobot.timeline.query.modelPicker.header"),
      color = JewelTheme.globalColors.text.info,
      fontWeight = FontWeight.SemiBold,
      style = Typography.medium(),
    )
  }
}

@Composable
private fun AddApiKeyRow(item: ModelPickerDialogSelectableItem.AddApiKeyItem, controller: ModelPickerDialogController) {
  // This row goes through SelectableListRow with the controller, like the model rows, so its click
  // handling goes through the same shared path as theirs.
  return SelectableListRow(
    item,
    controller,
    modifier =
      Modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.apiKeyRow),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        modifier = Modifier.padding(start = 8.dp),
        text = ActionsBundle.message("action.AndroidStudio.ConfigureApiKey.text"),
      )
      Spacer(Modifier.width(6.dp))
      // The external-link arrow follows the label after a 6dp gap and carries no content
      // description.
      Icon(key = AllIconsKeys.Ide.External_link_arrow, contentDescription = null)
    }
  }
}
