/*
 * Builds the chat query input: `QueryBox` gathers model, attachment and history state from a
 * `QueryBoxController` and passes plain values and callbacks to `QueryBoxContent`.
 * `QueryBoxContent` stacks an optional agent changes drawer, the text area, image attachments, the
 * actions row and a collapsible context drawer inside one rounded, bordered column. Pastes and
 * drag-and-drop go through one remembered drop target, so both paths add the same attachments. The
 * `Modifier` extensions supply key handling for the completion popup, the history popup and
 * Enter/Tab, and they read and change the state held by the controllers they are given.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.isMultiModal
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.flow.Flow
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.keymap.KeymapManager
import java.awt.event.InputEvent
import javax.swing.KeyStroke
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawer
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.DpOffset
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpSize
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.intellij.openapi.diagnostic.fileLogger
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import androidx.compose.ui.graphics.SolidColor
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/**
 * Logger for this composable file; in the shown code it is used only to record a failed Tab focus
 * move in `handleBasicHotkeys`.
 */
internal val logger: Logger =
  Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

/**
 * Top-level query box. It derives whether submit is allowed, keeps local collapse state for the
 * context drawer, routes paste and drop into the controller, and overlays a drag indicator and the
 * history popup on top of the content.
 */
@Composable
fun QueryBox(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  responseMode: ResponseMode,
  isBusyReceiving: Boolean,
  focusRequester: FocusRequester,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  modelProviderFlow: Flow<ModelProvider?> =
    service<ActiveModelProvider>().modelProvider,
  enabled: Boolean = true,
  metricsReporter: MetricsReporter? = MetricsReporter.getInstance(),
  productBrandingProvider: ProductBrandingProvider,
) {
  val queryBoxState = queryBoxController.queryBoxState
  val textFieldState = queryBoxState.textFieldState
  // Submit is offered only while idle and with non-blank text. For example, a query of "   " or a
  // response still streaming yields null, which disables the Submit button and lets Enter fall
  // through in `handleBasicHotkeys`.
  val onSubmitClickAllowed =
    onSubmitClick.takeUnless { isBusyReceiving || textFieldState.text.isBlank() }
  // Read once per composition and passed down, so the history button, the Up-arrow shortcut and
  // the popup all agree on whether history exists.
  val hasQueryHistory = queryBoxState.queryHistory.isNotEmpty()
  Box(
    modifier = modifier.testTag("chat.timeline.content.queryBox.root"),
    contentAlignment = Alignment.TopStart,
  ) {
    // Starts as null until the flow emits, so image attachments stay hidden until a model provider
    // is known.
    val currentModel by modelProviderFlow.collectAsState(initial = null)

    // Recalculate only when the model provider id changes
    val modelSupportsImagesAttachment =
      remember(currentModel?.id) {
        // A missing provider or model counts as not multimodal.
        currentModel?.model?.let { isMultiModal(it) } ?: false
      }

    // Local UI state, not stored in the controller, so it resets to collapsed whenever this
    // composable leaves and re-enters composition.
    var contextDrawerCollapsed by remember { mutableStateOf(true) }
    val userFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
    val geminiProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()

    // Revert to collapsed state whenever no context providers/user attachments exist
    LaunchedEffect(userFiles, geminiProviders) {
      // A null provider list counts the same as an empty one, so a drawer with nothing to show
      // cannot stay expanded.
      if (userFiles.isEmpty() && geminiProviders.isNullOrEmpty()) {
        contextDrawerCollapsed = true
      }
    }

    val historyPopupController = queryBoxController.historyPopupController
    // One drop target serves both the drag-and-drop modifier and the paste shortcut below, so
    // pasted content and dropped content are handled identically.
    val dropTarget = rememberDragAndDropTarget(queryBoxController, projectProvider)
    QueryBoxContent(
      timeline,
      queryBoxController,
      contextDrawerState,
      agentChangesDrawerState,
      contextDrawerCollapsed,
      { contextDrawerCollapsed = !contextDrawerCollapsed },
      focusRequester,
      historyPopupController.historyPopupVisible,
      onSubmitClickAllowed,
      onAttachClick,
      { queryBoxState.imageAttachments.removeAt(index = it) },
      hasQueryHistory,
      {
        // Selection flags are cleared before the popup opens so that no stale entry starts
        // highlighted, and focus is requested so the text area receives the popup's arrow and
        // Enter keys.
        queryBoxState.queryHistory.onEach { it.isSelected = false }
        focusRequester.requestFocus()
        historyPopupController.historyPopupVisible = true
      },
      StudioBot.getFlags().isAttachmentSupportEnabled && modelSupportsImagesAttachment,
      enabled,
      metricsReporter,
      projectProvider,
      responseMode,
      queryState,
      productBrandingProvider,
      modifier =
        Modifier.fillMaxWidth()
          .onPreviewKeyEvent {
            // Key events that are not paste pass through untouched (false), so normal typing and
            // other shortcuts reach the text field.
            if (!it.isPasteShortcutPressed()) return@onPreviewKeyEvent false
            // Reads the IDE clipboard rather than the system clipboard, so content copied within
            // the IDE is seen.
            val clipboardContent = CopyPasteManager.getInstance().contents
            return@onPreviewKeyEvent when {
              // If the clipboard is empty or the drop target rejects it, false lets the text field
              // run its own paste.
              clipboardContent != null &&
                canDrop(clipboardContent) -> {
                // A paste is taken as a drop: files and images become attachments, text goes in at
                // the cursor; what the drop refuses is passed on to the text field.
                dropTarget.handleDrop(clipboardContent)
              }
              else -> false
            }
          }
          .dragAndDropTarget(
            shouldStartDragAndDrop = { true },
            target = dropTarget,
          ),
    )

    // Sized to the parent box so the drag indicator covers the whole query box while
    // `showDragAndDropUi` is set.
    DragAndDropOverlay(
      showDragAndDropUi = queryBoxState.showDragAndDropUi,
      modifier = Modifier.matchParentSize(),
    )

    // Visibility is owned by the history popup controller; the button, the Up-arrow shortcut and
    // the popup key handler all change it.
    if (historyPopupController.historyPopupVisible) {
      if (hasQueryHistory) {
        val minWidth = 200.dp
        val maxWidth = 600.dp
        val minHeight = 200.dp

        // Remembered inside this branch, so the text and inline references are captured when the
        // popup first appears and are not changed by later recompositions while it stays open.
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentAttachments = remember {
          queryBoxState.inlineReferences.toList()
        }
        // Runs on every recomposition of the open popup, but always with the values captured when
        // it opened.
        queryBoxController.historyPopupController.updateState(currentText, currentAttachments)

        HistoryPopup(
          controller = queryBoxController.historyPopupController,
          modifier = Modifier.height(minHeight).widthIn(minWidth, maxWidth),
        )
      } else {
        // A visible popup with no history is dismissed immediately instead of showing an empty
        // list.
        historyPopupController.onDismiss()
      }
    }
  }
}

private fun KeyEvent.isAddNewLineShortcutPressed() =
  type == KeyEventType.KeyUp && isShiftPressed && key == Key.Enter

private fun KeyEvent.isSubmitShortcutPressed() =
  type == KeyEventType.KeyUp &&
    !isShiftPressed &&
    key == Key.Enter

// Whether this key-down event is bound to a paste action in the active keymap.
private fun KeyEvent.isPasteShortcutPressed(): Boolean {
  // Only key-down is checked, so one key press triggers one paste and the matching key-up is
  // ignored.
  if (type != KeyEventType.KeyDown) return false
  val keyMap = KeymapManager.getInstance().activeKeymap
  // Compose modifier flags are converted to AWT masks because the IDE keymap is queried with Swing
  // `KeyStroke` objects.
  val awtModifiers = this.toAwtKeyEventModifiers()
  // The key property of KeyEvent is already an InputEvent key code.
  val keyStroke =
    KeyStroke.getKeyStroke(this.key.keyCode.toInt(), awtModifiers, false)

  // Returns every action bound to this stroke in the active keymap, so a remapped paste shortcut
  // is still recognized.
  val actionIds = keyMap.getActionIds(keyStroke)

  // A stroke counts as paste if any bound action is the generic paste action or one of the two
  // editor paste actions.
  return actionIds.any { actionId ->
    actionId == IdeActions.ACTION_PASTE ||
      actionId == "EditorPaste" ||
      actionId == "EditorPasteSimple"
  }
}

/**
 * Builds an AWT modifier mask one flag at a time; for example, Ctrl+Shift gives `CTRL_DOWN_MASK or
 * SHIFT_DOWN_MASK`, and no modifiers gives 0.
 */
private fun KeyEvent.toAwtKeyEventModifiers(): Int {
  var modifiers = 0
  if (this.isCtrlPressed) modifiers = modifiers or InputEvent.CTRL_DOWN_MASK
  if (this.isMetaPressed) modifiers = modifiers or InputEvent.META_DOWN_MASK
  if (this.isAltPressed) modifiers = modifiers or InputEvent.ALT_DOWN_MASK
  if (this.isShiftPressed) modifiers = modifiers or InputEvent.SHIFT_DOWN_MASK
  return modifiers
}

/**
 * Lays out the query box body from top to bottom. `freezeHeight` receives the history popup's
 * visibility from `QueryBox`, and every submit passed on is first wrapped to start the model-name
 * animation.
 */
@Composable
private fun QueryBoxContent(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onRemoveImageAttachment: (Int) -> Unit,
  hasQueryHistory: Boolean,
  onShowHistoryRequest: () -> Unit,
  showAttachmentsUi: Boolean,
  enabled: Boolean,
  metricsReporter: MetricsReporter?,
  projectProvider: ProjectProvider,
  responseMode: ResponseMode,
  queryState: CancellableQueryState,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier
) {
  val userContextFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val contextProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()
  // Read as a plain property rather than collected from a flow; it is added to the user file count
  // for the header badge.
  val contextProvidersCount = contextDrawerState.contextProvidersAttachmentCount
  val borderCornerRadius = StudioBotComposeUi.Timeline.QueryBox.cornerSize
  val popupController = queryBoxController.historyPopupController
  // The same shape is used for the background and the border, so the fill does not show past the
  // rounded corners.
  val shape = RoundedCornerShape(borderCornerRadius)

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier =
      modifier
        .background(color = StudioBotComposeUi.Timeline.QueryBox.background, shape = shape)
        .border(
          width = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
          shape = shape
        )
        .pointerHoverIcon(PointerIcon.Text)
        .pointerInput(
          focusRequester,
          remember(focusRequester) {
            // Tapping anywhere in the query box focuses the text field.
            PointerInputEventHandler {
              detectTapGestures(onTap = { focusRequester.requestFocus() })
            }
          }
        )
        .testTag("chat.timeline.content.queryBox.contentRoot")
  ) {
    // Flipped to true on submit to start the model name animation.
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }

    // The agent changes drawer appears only when the flag is on, a drawer state is provided and it
    // holds at least one change; the divider and spacer separate it from the text area.
    if (
      StudioBot.flags.isAgentChangesDrawerEnabled &&
        agentChangesDrawerState != null &&
        agentChangesDrawerState.changes.isNotEmpty()
    ) {
      AgentChangesDrawer(agentChangesDrawerState)
      Divider(
        Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
        thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
      )
      Spacer(Modifier.height(5.dp))
    }

    // Null stays null so the text area can tell that submit is unavailable. Otherwise the
    // remembered wrapper sets the animation target before calling the caller's submit, and it is
    // recreated only when the callback or the transition state changes.
    val myOnSubmitClick =
      if (onSubmitClick == null) {
        null
      } else {
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick.invoke()
          }
        }
      }
    // Attached to the text area as a preview handler, so it runs before the text area's own key
    // handling. Returning true stops the Up key from also moving the caret.
    val onPreviewKeyEvent =
      remember(queryBoxController, popupController, hasQueryHistory, onShowHistoryRequest) {
        { keyEvent: KeyEvent ->
          // Up arrow opens the query history when the input is empty or Alt is held.
          if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp) {
            val queryState = queryBoxController.queryBoxState
            val inputText = queryState.textFieldState.text
            // For example, with text "abc" and no Alt key, Up returns false and moves the caret as
            // usual; with empty text, or with Alt held, it opens history.
            val emptyInput: Boolean = inputText.isEmpty()
            val altInput = keyEvent.isAltPressed
            // While the popup is already open, Up is not consumed here, so it can move the
            // selection inside the popup instead of asking to reopen it.
            if (
              !popupController.historyPopupVisible && (emptyInput || altInput) &&
                hasQueryHistory
            ) {
              onShowHistoryRequest()
              true
            } else {
              false
            }
          } else {
            false
          }
        }
      }

    QueryTextArea(
      queryBoxController = queryBoxController,
      focusRequester = focusRequester,
      freezeHeight = freezeHeight,
      onSubmitClick = myOnSubmitClick,
      enabled = enabled,
      productBrandingProvider = productBrandingProvider,
      modifier = Modifier.onPreviewKeyEvent(onPreviewKeyEvent)
    )

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))

    // Image previews are shown only when attachments are supported; each removal passes the
    // image's index back to `QueryBox`, which removes that entry from the controller's list.
    if (showAttachmentsUi) {
      val imageAttachments = queryBoxController.queryBoxState.imageAttachments
      QueryBoxImageAttachments(
        attachments = imageAttachments,
        onRemoveImageAttachment = onRemoveImageAttachment,
        modifier = Modifier.padding(horizontal = 6.dp),
      )

      Spacer(modifier = Modifier.height(4.dp))
    }

    // Badge count for the context header; for example, 2 user files and 3 provider attachments
    // show 5.
    val attachmentCount = userContextFiles.size + contextProvidersCount
    // A null provider list, as opposed to an empty one, marks the context providers as disabled in
    // the header row.
    val contextProvidersMissing = contextProviders == null
    // Wraps submit in the same way as the text area's callback, so clicking the button also starts
    // the model-name animation.
    val onSubmitClickCallback =
      if (onSubmitClick == null) {
        null
      } else {
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick.invoke()
          }
        }
      }
    ActionsRow(
      timeline = timeline,
      attachmentCount = attachmentCount,
      geminiContextDisabled = contextProvidersMissing,
      contextDrawerCollapsed = contextDrawerCollapsed,
      onCollapseContextDrawerClick = onCollapseContextDrawerClick,
      showAttachmentsUi = showAttachmentsUi,
      onAttachClick = onAttachClick,
      hasQueryHistory = hasQueryHistory,
      onHistoryClick = onShowHistoryRequest,
      onSubmitClick = onSubmitClickCallback,
      queryState = queryState,
      enabled = enabled,
      metricsReporter = metricsReporter,
      responseMode = responseMode,
      projectProvider = projectProvider,
      modifier = Modifier.padding(horizontal = 6.dp)
    )

    Spacer(Modifier.height(6.dp))

    // The drawer is composed only when context attachments are enabled and the box is enabled;
    // otherwise nothing below the actions row is drawn.
    if (StudioBot.flags.isContextAttachmentEnabled && enabled) {
      // Visible only when expanded and there is at least one user file or provider. For example,
      // expanded with 0 files and a null provider list keeps it hidden.
      val isContextDrawerVisible =
        !contextDrawerCollapsed &&
          (userContextFiles.isNotEmpty() || contextProviders?.isNotEmpty() == true)

      // Enter fades in while expanding downward from the top edge; exit mirrors this with a fade
      // and shrink toward the top, using the fast effects and spatial springs.
      AnimatedVisibility(
        visible = isContextDrawerVisible,
        enter =
          fadeIn(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness
              )
          ) +
            expandVertically(
              expandFrom = Alignment.Top,
              animationSpec =
                spring(
                  dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                  stiffness = MotionTokens.Standard.springFastSpatialStiffness
                )
            ),
        exit =
          fadeOut(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness
              )
          ) +
            shrinkVertically(
              shrinkTowards = Alignment.Top,
              animationSpec =
                spring(
                  dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                  stiffness = MotionTokens.Standard.springFastSpatialStiffness
                )
            )
      ) {
        Column {
          Divider(
            Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
            thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          )
          // Caps the height of the context drawer.
          Box(
            modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp),
            contentAlignment = Alignment.TopStart
          ) {
            ContextDrawer(contextDrawerState)
          }
        }
      }
    }
  }
}

/**
 * Horizontal toolbar under the text area: attach button, context header (or a flexible spacer),
 * optional model picker and agent options, history button, then Stop or Submit at the far end.
 */
@Composable
private fun ActionsRow(
  timeline: NavDestination.Timeline,
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi : Boolean,
  onAttachClick : (() -> Unit)?,
  hasQueryHistory : Boolean,
  onHistoryClick : () -> Unit,
  onSubmitClick : (() -> Unit)?,
  queryState : CancellableQueryState,
  enabled : Boolean,
  metricsReporter: MetricsReporter?,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier
) {
  // Tooltips are shown centered above the hovered button
  val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.Companion.TopCenter,
    alignment = Alignment.Companion.BottomCenter,
    offset = DpOffset(0.dp, (-40).dp)
  )

  // Children are vertically centered and packed from the start; the weighted header or spacer
  // pushes the remaining controls to the right edge.
  Row(modifier = modifier.testTag("chat.timeline.content.queryBox.actionsBar.root"), verticalAlignment = Alignment.Companion.CenterVertically, horizontalArrangement = Arrangement.Start) {
    if (showAttachmentsUi) {
      // Shadows the parameter with a wrapper that logs the click before running the caller's
      // action; it stays null when no attach action was given.
      val onAttachClick =
        onAttachClick?.let {
          remember(it, metricsReporter) {
            {
              metricsReporter?.logAttachButtonClicked()
              it()
            }
          }
        }

      // Disabled if there is no attach action or the whole box is disabled; the empty fallback
      // lambda only satisfies the non-null `onClick`.
      StatefulIconActionButton(
        icon = SmlIconsCompose.attachImage,
        contentDescription = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
        onClick = onAttachClick ?: {},
        modifier =
          Modifier.testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
            .pointerHoverIcon(PointerIcon.Default),
        enabled = onAttachClick != null && enabled,
        tooltipPlacement = aboveComponentTooltipPlacement,
        iconClass = SmlIconsCompose.attachImage.iconClass,
      ) {
        Text(SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25))
      }
    }

    // Whichever branch runs takes the remaining row width through `weight(1f)`, so the trailing
    // buttons always sit at the end.
    if (StudioBot.flags.isContextAttachmentEnabled) {
      ContextDrawerHeaderRow(
        attachmentCount = attachmentCount,
        geminiContextDisabled = geminiContextDisabled,
        isContextDrawerCollapsed = contextDrawerCollapsed,
        onCollapseDrawerClick = onCollapseContextDrawerClick,
        modifier = Modifier.weight(1f)
      )
    }
    else {
      Spacer(modifier = Modifier.weight(1f))
    }

    Spacer(modifier = Modifier.width(5.dp))


    // The model picker appears if any one of the three model-source flags is on.
    if(StudioBot.flags.isBringYourOwnKeyEnabled || StudioBot.flags.isLocalModelsEnabled || StudioBot.flags.isRemoteModelsEnabled )
      ModelPicker(timeline, projectProvider)
    if(responseMode == ResponseMode.Agent){
      // Remembered so the dialog controller persists across recompositions while the response mode
      // stays Agent.
      val optionsDialogController = remember { AgentOptionsDialogController(service = service<AgentSettingsService>()) }
      AgentOptionsButton(controller = optionsDialogController)
    }

    Spacer(modifier = Modifier.width(5.dp))

    // History is clickable only when history exists and the box is enabled.
    StatefulIconActionButton(
      icon = AllIconsKeys.Vcs.History,
      contentDescription = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
      onClick = onHistoryClick,
      enabled = hasQueryHistory && enabled,
      modifier =
        Modifier.Companion.testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
          .pointerHoverIcon(PointerIcon.Default),
      tooltipPlacement = aboveComponentTooltipPlacement,
      iconClass = AllIconsKeys.Vcs.History.iconClass,
    ) {
      Text(SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"))
    }

    Spacer(modifier = Modifier.width(8.dp))

    // Stop replaces Submit only while a query is running and the stop flag is on; otherwise Submit
    // is shown even during a run.
    if (StudioBot.flags.isStopButtonEnabled && queryState is CancellableQueryState.Running) {
      Tooltip(
        tooltip = { Text("Stop") },
      ) {
        // The smart cast from the `is` check makes `cancel` available on the running state.
        IconButton(onClick = { queryState.cancel() }) {
          Icon(AllIconsKeys.Actions.Suspend, contentDescription = null)
        }
      }
    } else {
      Tooltip(
        tooltip = { Text("Submit") },
        tooltipPlacement = aboveComponentTooltipPlacement,
      ) {
        // The button is disabled when `onSubmitClick` is null, which happens while a response is
        // streaming or the text is blank.
        IconButton(onClick = onSubmitClick ?: {}, enabled = enabled && onSubmitClick != null) {
          Icon(AllIconsKeys.Actions.Execute, contentDescription = null)
        }
      }
    }

  }
}

/**
 * Preview key handler for the completion popup. It acts only when a text layout exists, a
 * completion is selected and the event is a key press; any other key returns false and reaches the
 * text field.
 */
internal fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier {
  return this.onPreviewKeyEvent {
    val result = textLayoutResult ?: return@onPreviewKeyEvent false
    if (popupController.selectedCompletion == null) {
      return@onPreviewKeyEvent false
    }
    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }
    when (it.key) {
      Key.Tab,
      Key.Enter,
      Key.NumPadEnter -> {
        // The layout result is passed so the controller can work with the accepted completion
        // against the current text layout; Tab, Enter and keypad Enter all accept.
        queryBoxController.onCompletionAccepted(result)
        true
      }
      Key.DirectionUp -> {
        popupController.onSelectionMovedUp()
        true
      }
      Key.DirectionDown -> {
        popupController.onSelectionMovedDown()
        true
      }
      Key.Escape -> {
        // Escape resets the popup controller instead of reaching the text field or outer handlers.
        popupController.reset()
        true
      }
      else -> false
    }
  }
}

/**
 * Preview key handler that drives the history popup while it is visible; when the popup is hidden,
 * every key passes through.
 */
internal fun Modifier.handleHistoryPopupKeys(controller: HistoryPopupController): Modifier {
  return this.onPreviewKeyEvent {
    if (controller.historyPopupVisible) {
      // Key-up events pass through without dismissing, so releasing a navigation key keeps the
      // popup open.
      if (it.type != KeyEventType.KeyDown) {
        return@onPreviewKeyEvent false
      }
      when (it.key) {
        Key.DirectionUp -> {
          controller.onSelectionMovedUp()
          return@onPreviewKeyEvent true
        }
        Key.DirectionDown -> {
          controller.onSelectionMovedDown()
          return@onPreviewKeyEvent true
        }
        Key.MoveHome -> {
          // Home and End jump to the first and last selectable entries by index.
          controller.onIndexSelected(0)
          return@onPreviewKeyEvent true
        }
        Key.MoveEnd -> {
          controller.onIndexSelected(controller.selectableItems.size - 1)
          return@onPreviewKeyEvent true
        }
        Key.Enter -> {
          // Enter is consumed even when nothing is selected, so it never submits the query while
          // the popup is open.
          controller.selectedItem?.let { controller.onItemChosen(it) }
          return@onPreviewKeyEvent true
        }
        Key.Escape -> {
          controller.onDismiss()
          return@onPreviewKeyEvent true
        }
        else -> {
          // Any other key closes the popup and returns false, so the typed character still reaches
          // the text field.
          controller.onDismiss()
          return@onPreviewKeyEvent false
        }
      }
    } else {
      false
    }
  }
}

/**
 * Preview handler for Enter and Tab in the query field: Shift+Enter inserts a line break, plain
 * Enter submits when allowed, and Tab moves focus to the next element.
 */
internal fun Modifier.handleBasicHotkeys(
    queryFieldState: TextFieldState,
    focusManager: FocusManager,
    onSubmitClick: (() -> Unit)?
): Modifier {
  return this.onPreviewKeyEvent {
    val isEnter = it.key == Key.Enter && it.type == KeyEventType.KeyDown
    val isTab = it.key == Key.Tab && it.type == KeyEventType.KeyDown
    if (it.isShiftPressed && isEnter) {
      // Shift+Enter replaces the selection with a line break instead of submitting.
      queryFieldState.edit {
        // Replaces a selection with the line break. For example, in "abcdefg" with 2..5 selected,
        // "cde" is deleted and "\n" is inserted at 2, giving "ab\nfg"; with a collapsed caret it
        // is a plain insertion.
        if (!selection.collapsed) {
          delete(selection.min, selection.max)
        }
        insert(selection.min, "\n")
      }
      true
    } else if (isEnter && onSubmitClick != null) {
      onSubmitClick.invoke()
      true
    } else if (isTab && !it.isShiftPressed) {
      // Shift+Tab is excluded and falls through to the final branch; Tab is consumed even when the
      // focus move fails, and the failure is only logged.
      val success = focusManager.moveFocus(FocusDirection.Next)
      if (!success) {
        logger.info("Unable to move focus from query box text area")
      }
      true
    } else {
      false
    }
  }
}

/**
 * Copies the theme's text area colors and border width but removes padding, corner rounding and
 * minimum size. Remembered per base style, so it is rebuilt when the theme changes.
 */
@Composable
internal fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle = JewelTheme.textAreaStyle
  return remember(baseStyle) {
    val colors = baseStyle.colors
    val metrics =
        TextAreaMetrics(
            baseStyle.metrics.borderWidth,
            PaddingValues(0.dp),
            CornerSize(0f),
            DpSize.Zero,
        )
    TextAreaStyle(colors, metrics)
  }
}

@Composable
private fun rememberStopButtonStyle(): ButtonStyle {
  val defaultStyle = JewelTheme.defaultButtonStyle
  val stopButtonBg = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val stopButtonBgHovered = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val stopButtonBorder = StudioBotComposeUi.Timeline.QueryBox.StopButton.border

  return remember(defaultStyle, stopButtonBg, stopButtonBgHovered, stopButtonBorder) {
    ButtonStyle(
      colors =
        ButtonColors(
          // Normal
          background = SolidColor(stopButtonBg),
          content = defaultStyle.colors.content,
          border = SolidColor(stopButtonBorder),
          // Focused
          backgroundFocused = SolidColor(stopButtonBgHovered),
          contentFocused = defaultStyle.colors.contentFocused,
          borderFocused = SolidColor(stopButtonBorder),
          // Hovered
          backgroundHovered = SolidColor(stopButtonBgHovered),
          contentHovered = defaultStyle.colors.contentHovered,
          borderHovered = SolidColor(stopButtonBorder),
          // Pressed
          backgroundPressed = SolidColor(stopButtonBgHovered),
          contentPressed = defaultStyle.colors.contentPressed,
          borderPressed = SolidColor(stopButtonBorder),
          // Disabled
          backgroundDisabled = defaultStyle.colors.backgroundDisabled,
          contentDisabled = defaultStyle.colors.contentDisabled,
          borderDisabled = defaultStyle.colors.borderDisabled,
        ),
      metrics =
        ButtonMetrics(
          cornerSize = defaultStyle.metrics.cornerSize,
          padding = defaultStyle.metrics.padding,
          minSize = defaultStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = defaultStyle.metrics.borderWidth,
          focusOutlineExpand = defaultStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = defaultStyle.focusOutlineAlignment,
    )
  }
}

@Composable
private fun rememberSendButtonStyle(): ButtonStyle {
  val defaultStyle = JewelTheme.defaultButtonStyle

  return remember(defaultStyle) {
    ButtonStyle(
      colors = defaultStyle.colors,
      metrics =
        ButtonMetrics(
          cornerSize = defaultStyle.metrics.cornerSize,
          padding = defaultStyle.metrics.padding,
          minSize = defaultStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = defaultStyle.metrics.borderWidth,
          focusOutlineExpand = defaultStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = defaultStyle.focusOutlineAlignment,
    )
  }
}
