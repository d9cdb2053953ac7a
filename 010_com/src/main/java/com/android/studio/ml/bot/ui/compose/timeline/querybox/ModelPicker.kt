/*
 * Renders a button showing the active chat model and, above it, a popup listing model choices and
 * related actions. ModelPicker collects the available model ids and the current model through
 * produceState flows bound to one disposable, builds a ModelPickerPopupController from them, and
 * toggles the controller's isDialogShowing from the button. ModelPickerPopup draws the
 * controller's rows by type inside a focused column, and handlePopupHotKeys routes arrow and Enter
 * presses to the controller's selection methods. A flag shared by the dismiss callback, the click
 * handler and the hover handler keeps a dismissing click from reopening the popup.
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
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListRow
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge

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
 * Used both as the popup's drawn width and to shift its x offset, so the popup's right edge lines
 * up with the button's right edge.
 */
val MODEL_PICKER_DIALOG_WIDTH = 300.dp

/**
 * The button that shows the current model and opens the model selection popup.
 */
@Composable
fun ModelPicker(
    timeline: NavDestination.Timeline,
    projectProvider: ProjectProvider,
    modifier: Modifier = Modifier,
    studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
    geminiApiKeyService: GeminiApiKeyService = GeminiApiKeyService.getInstance(),
    chatModelPicker: ChatModelPicker = ChatModelPicker.getInstance(),
    notificationService: StudioBotSettingsNotificationService = StudioBotSettingsNotificationService.getInstance(),
    activeModelProvider: ActiveModelProvider = ActiveModelProvider.getInstance(),
    authenticator: Authenticator = Authenticator.current(),
    onOnboardClick: (ModelOnboarder) -> Unit = {
      val ui = projectProvider.project.service<ComposeChatToolWindowController>()
      ui.startAdditionalOnboarding(timeline, it)
    },
    defaultModelProvider: ModelProvider = ModelProvider.defaultModelProvider(),
) {
  // Handed to the controller; it stays active only while this composable remains in composition.
  val scope = rememberCoroutineScope()

  // This disposable is used for notifications.
  val stateDisposable = remember {
    // Passed to notificationsFlow by both producers below, and used as a key for the activeModelId
    // producer.
    Disposer.newDisposable("Model picker - activeModel producer")
  }
  // Releases the disposable handed to notificationsFlow when ModelPicker leaves composition.
  DisposableEffect(stateDisposable) { onDispose { Disposer.dispose(stateDisposable) } }

  // All models available for selection via the dialog.
  val models by
    produceState<List<ModelId>>(emptyList()) {
      // With all three model sources turned off, the list stays empty and no flow is collected.
      if (
        !studioBotFlags.isBringYourOwnKeyEnabled &&
          !studioBotFlags.isRemoteModelsEnabled &&
          !studioBotFlags.isLocalModelsEnabled
      ) {
        value = emptyList()
        return@produceState
      }

      // The emitted values are ignored; an emission from any of the three flows only triggers a
      // fresh call to availableModelIds. Until the first emission the list is empty. collectLatest
      // cancels the block for an earlier emission when a newer one arrives.
      merge(
          geminiApiKeyService.hasGeminiApiKey,
          notificationService.notificationsFlow(stateDisposable),
          activeModelProvider.modelProvider,
        )
        .collectLatest { value = chatModelPicker.availableModelIds(activeModelProvider) }
    }

  // The currently selected model. This is exposed via ChatModelPicker, but it's updated via
  // notifications.
  val activeModelId by
    produceState(
      chatModelPicker.currentChatModel()?.id,
      stateDisposable,
    ) {
      // The initial value is read synchronously, so the first frame already shows the current
      // model; after that it is refreshed only when notificationsFlow emits.
      notificationService
        .notificationsFlow(stateDisposable)
        .collectLatest { value = chatModelPicker.currentChatModel()?.id }
    }

  // Keyed on models and activeModelId, so a new controller with rebuilt rows is created whenever
  // either changes. Values missing from the key list, such as authenticator and onOnboardClick,
  // are taken from the composition that created the controller.
  val popupController =
    remember(
      projectProvider,
      scope,
      models,
      activeModelId,
      projectProvider,
      chatModelPicker,
      studioBotFlags,
      geminiApiKeyService,
    ) {
      ModelPickerPopupController(
        projectProvider = projectProvider,
        scope = scope,
        chatModelPicker = chatModelPicker,
        studioBotFlags = studioBotFlags,
        geminiApiKeyService = geminiApiKeyService,
        authenticator = authenticator,
        defaultModelProvider = defaultModelProvider,
        onOnboardClick = onOnboardClick,
        models = models,
        activeModelId = activeModelId,
      )
    }

  // The computed position of the button. Filled out via [onPlaced].
  var buttonCoordinates: LayoutCoordinates? by remember { mutableStateOf(null) }

  // When the user clicks the button to dismiss the popup, the click will consume a "mouse button
  // pressed" and "mouse button released" events. This "wasDialogJustDismissed" variable helps us
  // avoid interpreting the mouse button click to have been a click on the button, causing the
  // dialog to popup again.
  //
  // The variable is reset when the mouse enters the bounds of the button.
  var wasDialogJustDismissed by remember { mutableStateOf(false) }

  // A click while the flag is set only clears it; otherwise the click flips isDialogShowing,
  // opening a closed popup or closing an open one. Remembered on popupController, so it always
  // acts on the current controller.
  val onClick =
    remember(popupController) {
      {
        if (!wasDialogJustDismissed) {
          // Toggle dialog.
          popupController.isDialogShowing = !popupController.isDialogShowing
        }

        wasDialogJustDismissed = false
      }
    }
  // onPlaced stores the button's coordinates on every placement; they feed the popup position
  // computed below.
  val buttonModifier =
    modifier
      .testTag("chat.timeline.content.modelPicker.button")
      .pointerHoverIcon(PointerIcon.Default)
      .onPlaced { buttonCoordinates = it }

  IconButton(
    onClick = onClick,
    modifier =
      buttonModifier.onHover { isHovered ->
        // Entering the button resets the dismissal flag.
        if (isHovered) {
          wasDialogJustDismissed = false
        }
      },
  ) {
    Row(
      modifier = Modifier.padding(start = 6.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Falls back from the display name to the raw id, and to fixed text when there is no current
      // model.
      val name = activeModelId?.let { it.displayName ?: it.id } ?: "No model selected"

      Text(
        text = name,
        modifier = Modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Button.activeModelName),
        color = JewelTheme.globalColors.text.info,
        style = Typography.medium(),
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.width(2.dp))
      Icon(key = AllIconsKeys.General.ChevronDown, contentDescription = null)
    }
  }

  // Nothing is shown until the button has been placed at least once, since the position depends on
  // its coordinates.
  if (popupController.isDialogShowing && buttonCoordinates != null) {
    val density = LocalDensity.current
    // Converting with the current density puts the dp metrics in the same pixel units as the
    // layout coordinates.
    val rowHeightPx = with(density) { JewelTheme.globalMetrics.rowHeight.toPx() }
    val dialogWidthPx = with(density) { MODEL_PICKER_DIALOG_WIDTH.toPx() }

    // The popup is positioned from the button's layout coordinates so that it pops out above
    // the button.
    val topRight = buttonCoordinates!!.boundsInParent().topRight

    // pop out on the left of the right edge of the button.
    val x = topRight.x - dialogWidthPx
    // pop out above the button, leaving room for all rows plus one more.
    val y = topRight.y - (popupController.rows.size + 1) * rowHeightPx

    // Example: button top-right at (500, 40) px, density 1 so the width is 300 px, 4 rows of 24
    // px: x = 500 - 300 = 200 and y = 40 - 5 * 24 = -80. The offset is relative to the button's
    // parent.
    val position = Offset(x, y)

    @Suppress("CompileTimeValue")
    val onDismiss =
      remember(popupController) {
        {
          popupController.isDialogShowing = false
          // Closing also sets the flag so a following click on the button is ignored instead of
          // reopening; hovering onto the button clears it.
          wasDialogJustDismissed = true
        }
      }
    ModelPickerPopup(controller = popupController, offset = position, onDismissRequest = onDismiss)
  }
}

/**
 * A popup that renders the rows provided by [controller].
 */
@Composable
fun ModelPickerPopup(
  controller: ModelPickerPopupController,
  offset: Offset,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // toInt truncates toward zero, so -80.6 becomes -80.
  val intOffset = IntOffset(offset.x.toInt(), offset.y.toInt())

  val focusRequester = remember { FocusRequester() }

  // The fixed width passed here must match the width ModelPicker subtracted when computing x.
  StyledPopup(
    intOffset,
    modifier.testTag("chat.timeline.content.modelPicker.dialog.dialog"),
    onDismissRequest,
    MODEL_PICKER_DIALOG_WIDTH,
    true,
  ) {
    // Ensure that we bring keyboard focus into our pop-up.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Focus lands on this column, which also carries the key handler, so preview key events from
    // the popup reach handlePopupHotKeys.
    Column(
      modifier =
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
          .testTag("chat.timeline.content.modelPicker.dialog.list")
          .focusRequester(focusRequester)
          .selectableGroup()
          .handlePopupHotKeys(controller),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Rows are drawn in controller order; the same list's size sets how far above the button the
      // popup is placed.
      controller.rows.forEach {
        when (it) {
          is Header ->
            HeaderRow(it)

          is Divider ->
            Divider(
              orientation = Orientation.Horizontal,
              modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
              color = JewelTheme.globalColors.borders.disabled,
            )

          is ModelPickerDialogSelectableItem.Model ->
            ModelOptionRow(item = it, controller = controller)

          is ModelPickerDialogSelectableItem.AddApiKey ->
            AddApiKeyRow(item = it, controller = controller)

          is ModelPickerDialogSelectableItem.ManageModelsKey ->
            ManageModelsRow(item = it, controller = controller)

          is ModelPickerDialogSelectableItem.SetUpGemini ->
            SignInToGoogleRow(item = it, controller = controller)
        }
      }
    }
  }
}

@Composable
private fun ModelOptionRow(
  item: ModelPickerDialogSelectableItem.Model,
  controller: ModelPickerPopupController,
) {
  // Same fallback as the button label, so a model without a display name shows its id.
  val modelDisplayName = item.modelId.displayName ?: item.modelId.id
  // The test tag combines the display name and the default flag, so tests can find the checked
  // row.
  SelectableListRow(
    item = item,
    controller = controller,
    modifier =
      Modifier.testTag(
        LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.ModelRow(
            modelDisplayName,
            item.isDefaultModel,
          )
          .root
      ),
  ) {
    Spacer(Modifier.width(8.dp))
    // The check mark and its 16 dp spacer take the same width, so model names start at one column
    // either way.
    if (item.isDefaultModel) {
      Icon(key = AllIconsKeys.Actions.Checked, contentDescription = "")
    } else {
      // space for alignment purposes.
      Spacer(Modifier.width(16.dp))
    }
    Spacer(Modifier.width(6.dp))
    Text(text = modelDisplayName, overflow = TextOverflow.Ellipsis)
    Spacer(Modifier.width(8.dp))
  }
}

@Composable
private fun HeaderRow(item: Header) {
  val providerDisplayName = item.title
  // Fixed at the theme row height, the same metric ModelPicker multiplies by the row count for the
  // popup's y offset.
  Row(
    modifier =
      Modifier.testTag(
          LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.HeaderRow(
              providerName = providerDisplayName
            )
            .root
        )
        .fillMaxWidth()
        .height(JewelTheme.globalMetrics.rowHeight),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = providerDisplayName,
      modifier = Modifier.padding(start = 8.dp),
      color = JewelTheme.globalColors.text.info,
      style = Typography.medium(),
      fontWeight = FontWeight.SemiBold,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
private fun AddApiKeyRow(
  item: ModelPickerDialogSelectableItem.AddApiKey,
  controller: ModelPickerPopupController,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.addApiKey"),
  ) {
    // Label text comes from the message bundle.
    Text(SmlBundle.message("sml.studiobot.timeline.query.modelPicker.addApiKey"))
  }
}

@Composable
private fun ManageModelsRow(
  item: ModelPickerDialogSelectableItem.ManageModelsKey,
  controller: ModelPickerPopupController,
) {
  // Chosen through the shared controller like every other selectable row.
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.manageModels"),
  ) {
    Text(SmlBundle.message("sml.studiobot.timeline.query.modelPicker.manageModels"))
  }
}

@Composable
private fun SignInToGoogleRow(
  item: ModelPickerDialogSelectableItem.SetUpGemini,
  controller: ModelPickerPopupController,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.signIn"),
  ) {
    // 30 dp equals the model row's 8 + 16 + 6 dp lead-in, so this label starts at the same column
    // as the model names.
    Spacer(Modifier.width(30.dp))
    // The bundle key is chosen first: signed-in users see the set-up text, others the sign-in
    // text.
    val message =
      if (item.isSignedIn) "sml.studiobot.timeline.query.modelPicker.setUpGemini"
      else "sml.studiobot.timeline.query.modelPicker.signInToGoogle"
    Text(
      text = SmlBundle.message(message),
      modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.signInLabel"),
    )
  }
}

/**
 * Only key-down events are handled; returning true consumes the event, false lets it continue to
 * other handlers.
 */
private fun Modifier.handlePopupHotKeys(controller: ModelPickerPopupController): Modifier =
  onPreviewKeyEvent {
    return@onPreviewKeyEvent when {
      // Key-up events, including for the arrow and Enter keys, always pass through unconsumed.
      it.type != KeyEventType.KeyDown -> false

      it.key == Key.DirectionUp -> {
        controller.onSelectionMovedUp()
        true
      }

      it.key == Key.DirectionDown -> {
        controller.onSelectionMovedDown()
        true
      }

      it.key == Key.Enter || it.key == Key.NumPadEnter -> {
        // With no selected item, Enter is still consumed but nothing is chosen.
        controller.selectedItem?.let { controller.onItemChosen(it) }
        true
      }

      else -> false
    }
  }
