package com.android.studio.ml.journeys.view.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.foundation.layout.offset
import kotlin.jvm.internal.Ref
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.Carousel
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneysResultsViewCompact
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneyScreenshot
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.rememberPopupPositionProviderAtFixedPosition
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle
import org.jetbrains.jewel.ui.util.isDark

/**
 * Editable list of journey actions, followed by a trailing slot that is either an empty input card
 * or an "Add" link.
 */
@Composable
fun JourneyActions(
  modifier: Modifier = Modifier,
  simpleKeymap: SimpleKeyMap,
  model: JourneysEditorViewModel,
  listener: JourneysEditorViewListener,
) {
  val offsetState = remember { mutableFloatStateOf(0f) }
  val indexDraggedState = remember { mutableIntStateOf(-1) }
  var indexDragged by indexDraggedState
  val localPositionState = remember { mutableStateOf(Offset(0f, 0f)) }
  var cardHeights = remember { mutableStateListOf<Int>() }
  // The card handlers read the list through this reference, so they see the list the card was composed with.
  val cardHeightsRef = remember { Ref.ObjectRef<SnapshotStateList<Int>>() }.apply { element = cardHeights }

  val state = rememberLazyListState()
  val focusRequesterList = remember { mutableStateListOf<FocusRequester>() }
  val firstVisibleIndexState = remember { mutableIntStateOf(0) }
  val firstVisibleItemOffsetState = remember { mutableIntStateOf(0) }
  val focusIndexState = remember { mutableIntStateOf(-1) }
  var focusIndex by focusIndexState
  val shiftDeleteKey = simpleKeymap.createShortcut(Key.Delete, SimpleKeyMap.Modifier.Shift)
  val shiftEnterKey = simpleKeymap.createShortcut(Key.Enter, SimpleKeyMap.Modifier.Shift)
  val backspaceKey = simpleKeymap.createShortcut(Key.Backspace)

  // A data refresh replaces the list, so per-position focus requesters and card heights are
  // dropped instead of being matched to different actions.
  LaunchedEffect(model.lastDataRefresh.longValue) {
    focusRequesterList.clear()
    cardHeights.clear()
  }

  // focusIndex of -1 means no focus request is pending. An index past the known requesters is
  // ignored.
  LaunchedEffect(focusIndex) {
    if (focusIndex == -1 || focusIndex >= focusRequesterList.size) {
      return@LaunchedEffect
    }

    focusRequesterList[focusIndex].requestFocus()
    // Resetting to -1 lets a later request for the same index change the key and run the effect
    // again.
    focusIndex = -1
  }

  VerticallyScrollableContainer(state) {
    LazyColumn(
      modifier = modifier.background(Color.Transparent),
      state = state,
      contentPadding = PaddingValues(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Items have no key, so remembered state belongs to a list position rather than to an
      // action.
      itemsIndexed(model.actionValueList.value) { index, currentAction ->
        val actionMenuItems: MutableList<JourneyMenuItemData> = mutableListOf()
        // This is keyed only on index, so the list found on first composition of this position
        // stays in use when the artifact map changes.
        val testResult = model.testResults.value[index]
        val testStatus = testResult?.testStatus ?: TestStatus.NONE
        val screenshots = testResult?.artifacts ?: emptyList()

        Box(
          modifier =
            Modifier
              .animateItem()
              .offset(DragOffsetProvider(index, indexDraggedState, offsetState))
              .onGloballyPositioned(CardHeightTracker(index, cardHeightsRef, indexDraggedState, localPositionState))
              .onGloballyPositioned { coordinates ->
                if (indexDragged == index) {
                  // The dragged card writes by index, which needs its entry to exist from an
                  // earlier layout pass.
                  cardHeights[index] = coordinates.size.height
                } else {
                  // Only write when the height changed, so an unchanged layout causes no state
                  // write.
                  cardHeights.getOrNull(index)?.takeIf { it != coordinates.size.height }
                    ?.let { cardHeights[index] = coordinates.size.height }

                  // The first measurement inserts at the card's index. Cards before it that were not
                  // measured since the list was cleared count 0 until they are.
                  if (cardHeights.getOrNull(index) == null) {
                    while (cardHeights.size < index) cardHeights.add(0)
                    cardHeights.add(index, coordinates.size.height)
                  }
                }
              }
        ) {
          val interactionSource = remember { MutableInteractionSource() }
          val isHovered by interactionSource.collectIsHoveredAsState()
          val focusRequester = remember { FocusRequester() }
          val hasFocus = remember { mutableStateOf(false) }
          // This is keyed on the whole action list, so any new list rebuilds the field from the
          // action's stored prompt text.
          val textState = remember(model.actionValueList.value) {
            TextFieldState(currentAction.prettyPrintedPrompt)
          }
          // Each card's requester stands at its index, where focus requests by index find it.
          SideEffect {
            if (index < focusRequesterList.size) focusRequesterList[index] = focusRequester else focusRequesterList.add(focusRequester)
          }
          // The file follows the card's text as it is typed.
          LaunchedEffect(textState) { TextFieldSync(textState, index, model, currentAction, listener).sync() }

          run {
            // A failed action offers navigation to its tag, shown with an "Exception" hint.
            if (testStatus == TestStatus.FAILED) {
              actionMenuItems.add(
                JourneyMenuItemData(
                  onClick = { listener.onNavigateActionClicked(currentAction) },
                  iconKey = GotoCodeIconKey,
                  menuText = "Go to code",
                  placeholderText = "Exception",
                  addSeparatorAfter = true,
                )
              )
            }

            if (testStatus == TestStatus.SKIPPED) {
              actionMenuItems.add(
                JourneyMenuItemData(
                  onClick = { listener.onNavigateActionClicked(currentAction) },
                  iconKey = InspectionIconKey,
                  menuText = "View test log",
                  enabled = true,
                  addSeparatorAfter = true,
                )
              )
            }
            val lastIndex = model.actionValueList.value.size - 1
            actionMenuItems.add(JourneyMenuItemData(MoveUpIconKey, "Move up", onClick = MoveActionUp(listener, textState, index, focusIndexState), enabled = index > 0))
            actionMenuItems.add(JourneyMenuItemData(AllIconsKeys.Actions.MoveDown, "Move down", onClick = MoveActionDown(listener, textState, index, focusIndexState), enabled = index < lastIndex))
            actionMenuItems.add(JourneyMenuItemData(AddIconKey, "Add step below", onClick = AddActionAfterItem(listener, index, focusIndexState), addSeparatorAfter = true))
            actionMenuItems.add(JourneyMenuItemData(AllIconsKeys.General.Delete, "Delete", onClick = RemoveActionAt(cardHeightsRef, index, focusRequesterList, listener)))
          }

          ActionCard(
            modifier = Modifier.hoverable(interactionSource)
              .onFocusChanged(FocusHandler(listener, index, currentAction, textState, hasFocus))
              .onPreviewKeyEvent(
                JourneyKeyHandler(
                  backspaceKey, textState, cardHeights, index, focusRequesterList, listener, shiftDeleteKey, shiftEnterKey,
                  hasFocus, focusIndexState,
                )
              )
              .pointerInput(Unit, JourneyCardTapHandler(focusRequester)),
            textState = textState,
            testStatus = testStatus,
            artifactsList = screenshots,
            focusRequester = focusRequester,
            isHovered = isHovered,
            hasFocus = hasFocus.value,
            isDraggable = true,
            menuItems = actionMenuItems,
            dragHandler = JourneyCardDragHandler(
              index, state, hasFocus, indexDraggedState, firstVisibleIndexState, firstVisibleItemOffsetState, cardHeights, model,
              listener, textState, offsetState, focusIndexState, localPositionState,
            ),
          )
        }
      }
      item {
        // This resets whenever the action count changes. It starts shown only when there are no
        // actions, so an empty editor always offers an input card.
        var showEmptyAction by remember(model.actionValueList.value.size) {
          mutableStateOf(model.actionValueList.value.isEmpty())
        }

        if (showEmptyAction) {
          val textState = remember { TextFieldState("") }
          var hasFocus by remember { mutableStateOf(false) }
          val focusRequester = remember { FocusRequester() }
          // textState is remembered, so this runs once each time the empty card appears and clears
          // the prompt selection.
          LaunchedEffect(textState) {
            listener.onPromptSelected(null)
            // The first text typed here becomes a new action, and focus moves to its card.
            ActionTextSyncer(textState, model, listener, focusIndexState).sync()
          }
          // The new card takes focus at once, so typing can start without a click.
          LaunchedEffect(Unit) {
            FocusOnStart(focusRequester).run()
          }

          ActionCard(
            modifier = Modifier.onFocusChanged {
              hasFocus = it.hasFocus
              // Losing focus hides the empty card and brings back "Add". Clicking away from an
              // untouched card therefore removes it.
              showEmptyAction = it.hasFocus
              if (hasFocus) {
                listener.onPromptSelected(null)
              }
              // A tap anywhere on the card, not only on the text, focuses the field.
            }.pointerInput(Unit, TapToFocus(focusRequester)),
            textState = textState,
            testStatus = TestStatus.NONE,
            artifactsList = emptyList(),
            focusRequester = focusRequester,
            isHovered = false,
            hasFocus = hasFocus,
            isDraggable = false,
            menuItems = null,
          )
        } else {
          Box(
            Modifier
              .padding(horizontal = 20.dp)
              .testTag("JourneysEditor.editor.addNewButton")
          ) {
            Text(
              text = "Add",
              modifier = Modifier.padding(vertical = 6.dp).clickable {
                // Showing the empty card also focuses it through its LaunchedEffect(Unit).
                showEmptyAction = true
              },
              style = JewelTheme.defaultTextStyle.merge(
                color = JourneysEditorComposeUi.AddText.color,
                fontSize = 13.sp,
                lineHeight = 16.sp,
              ),
            )
          }
        }
      }
    }
  }
}

/**
 * One action row: drag handle, result icon, prompt text, overflow menu and an optional
 * last-screenshot thumbnail.
 */
@Composable
fun ActionCard(
  modifier: Modifier = Modifier,
  textState: TextFieldState,
  testStatus: TestStatus,
  artifactsList: List<JourneyActionArtifacts>? = emptyList(),
  focusRequester: FocusRequester,
  isHovered: Boolean,
  hasFocus: Boolean,
  isDraggable: Boolean,
  menuItems: List<JourneyMenuItemData>?,
  dragHandler: PointerInputEventHandler? = null,
) {
  val shape = RoundedCornerShape(8.dp)

  Row(
    modifier =
    modifier
      .fillMaxWidth()
      .background(JourneysEditorComposeUi.ActionCard.background, shape)
      .border(
        1.dp,
        if (hasFocus) JourneysEditorComposeUi.ActionCard.borderFocus else JourneysEditorComposeUi.ActionCard.border,
        shape
      )
      .testTag("JourneysEditor.action.root"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Row(
      modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
      DragDropIcon(
        showIcon = (hasFocus || isHovered) && isDraggable,
        focusRequester = focusRequester,
        dragHandler = dragHandler,
      )
      // The result icon sits between the drag handle and the text. ContentFrame drops its start
      // gap when the status is NONE.
      TestResultIcon(Modifier.testTag("JourneysEditor.action.testResult"), testStatus)

      ContentFrame(
        modifier = Modifier
          .weight(1f)
          .widthIn(min = 100.dp)
          .padding(start = if (testStatus == TestStatus.NONE) 0.dp else 12.dp, end = 12.dp)
          .testTag("JourneysEditor.action.textInput"),
        textState = textState,
        focusRequester = focusRequester
      )

      // Context menu
      ContextMenu(
        showIcon = (hasFocus || isHovered) && isDraggable,
        focusRequester = focusRequester,
        menuItems = menuItems,
      )
    }

    // Thumbnail image
    if (!artifactsList.isNullOrEmpty()) {
      ScreenshotThumbnail(
        modifier = Modifier.align(Alignment.CenterVertically).padding(end = 20.dp),
        artifacts = artifactsList,
      )
    }
  }
}

@Composable
private fun DragDropIcon(showIcon: Boolean, focusRequester: FocusRequester, dragHandler: PointerInputEventHandler?) {
  // The same size and padding are used for the Spacer, so showing or hiding the handle never
  // shifts the text.
  val modifier = Modifier.size(16.dp).padding(end = 4.dp)
  ShowOrHideComponentWithSpace(showIcon, modifier) {
    IconButton(
      onClick = { focusRequester.requestFocus() },
      style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
      modifier = modifier.testTag("JourneysEditor.action.dragAndDrop").let { if (dragHandler != null) it.pointerInput(Unit, dragHandler) else it },
    ) {
      Icon(
        key = DragDropIconKey,
        contentDescription = "Drag and drop",
      )
    }
  }
}

@Composable
private fun ContextMenu(
  modifier: Modifier = Modifier,
  showIcon: Boolean,
  focusRequester: FocusRequester,
  menuItems: List<JourneyMenuItemData>?,
) {
  var expanded by remember { mutableStateOf(false) }
  Box(
    modifier = modifier,
  ) {
    // The popup sits inside the shown branch, so hiding the icon also closes the menu.
    ShowOrHideComponentWithSpace(showIcon, Modifier.size(16.dp)) {
      if (expanded) {
        // The popup is not focusable, so opening it leaves focus on the card. Returning true
        // reports the dismissal as handled.
        PopupMenu(
          onDismissRequest = {
            expanded = false
            true
          },
          horizontalAlignment = Alignment.End,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).testTag("JourneysEditor.action.contextMenu.popUp"),
          popupProperties = PopupProperties(focusable = false),
          content = {
            menuItems?.forEach {
              selectableItem(
                selected = false,
                onClick = it.onClick,
                enabled = it.enabled,
              ) {
                ActionMenuItem(it.iconKey, it.menuText, it.placeholderText, it.enabled)
              }

              if (it.addSeparatorAfter) {
                separator()
              }
            }
          },
        )
      }

      // The button is not focusable and moves focus to the text field first. The card then keeps
      // hasFocus, so this icon stays shown while the menu is open.
      IconButton(
        onClick = {
          focusRequester.requestFocus()
          expanded = true
        },
        focusable = false,
        style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
        modifier = Modifier.size(16.dp).testTag("JourneysEditor.action.contextMenu.button"),
      ) {
        Icon(
          key = MoreOptionsIconKey,
          contentDescription = "More options",
        )
      }
    }
  }
}

@Composable
private fun ActionMenuItem(
  key: IconKey,
  menuText: String,
  placeholderText: String? = null,
  isEnabled: Boolean
) {
  Row(
    modifier = Modifier.size(213.dp, 24.dp).padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Icon(key, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
    Text(
      text = menuText,
      modifier = Modifier.widthIn(min = 108.dp).weight(1f),
      color = if (isEnabled)
        JewelTheme.defaultTextStyle.color
      else
        JewelTheme.textFieldStyle.colors.placeholder
    )
    if (placeholderText != null) {
      Text(text = placeholderText, color = JewelTheme.textFieldStyle.colors.placeholder)
    }
  }
}

@Composable
private fun ContentFrame(modifier: Modifier = Modifier, textState: TextFieldState, focusRequester: FocusRequester) {
  var currentHeightDp by remember { mutableStateOf(Dp.Unspecified) }
  val density = LocalDensity.current
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top),
    horizontalAlignment = Alignment.Start,
  ) {
    HeightAutoSizingTextArea(
      textState = textState,
      style = ComposeJourneysUtil.rememberBorderlessTextAreaStyle(),
      placeholder = { Text("Add your own step", color = JewelTheme.textFieldStyle.colors.placeholder) },
      modifier = Modifier.heightIn(min = 16.dp, max = 200.dp).animateContentSize(spring(stiffness = 10000f), Alignment.BottomCenter).onSizeChanged {
        currentHeightDp = with(density) { it.height.toDp() }
      }.focusRequester(focusRequester),
    )
  }
}

@Composable
private fun ScreenshotThumbnail(modifier: Modifier = Modifier, artifacts: List<JourneyActionArtifacts> = emptyList()) {
  // The last artifact that has a screenshot is used. For [a(img1), b(null), c(img3)] this gives
  // img3. With none, nothing is drawn.
  val lastScreenshotPath = artifacts.mapNotNull { it.screenshotImage }.lastOrNull() ?: return
  var showPopup by remember { mutableStateOf(false) }
  Box(
    modifier = modifier,
  ) {
    JourneyScreenshot(
      modifier = Modifier.heightIn(max = 32.dp).widthIn(max = 32.dp).clickable { showPopup = showPopup.not() },
      path = lastScreenshotPath,
    )
    if (showPopup) {
      ResultsPopup(artifacts, onDismissRequest = { showPopup = false })
    }
  }
}

@Composable
private fun ResultsPopup(
  artifacts: List<JourneyActionArtifacts> = emptyList(),
  onDismissRequest: () -> Unit
) {
  val density = LocalDensity.current
  // The offset is 16 dp converted to pixels, e.g. 32 px at density 2.
  val offset = with(density) { Offset(0f, 16.dp.toPx()) }

  Popup(
    popupPositionProvider = rememberPopupPositionProviderAtFixedPosition(offset, alignment = Alignment.BottomStart),
    onDismissRequest = onDismissRequest,
    properties = PopupProperties(focusable = false),
  ) {
    val style = JewelTheme.popupContainerStyle
    // Content follows the darkness of the popup background rather than the editor theme, so text
    // stays readable on it.
    OverrideDarkMode(style.colors.background.isDark()) {
      Box(
        modifier = Modifier
          .shadow(
            elevation = style.metrics.shadowSize,
            shape = RoundedCornerShape(style.metrics.cornerSize),
            ambientColor = style.colors.shadow,
            spotColor = Color.Transparent,
          )
          .background(style.colors.background, RoundedCornerShape(style.metrics.cornerSize))
          .border(0.5.dp, style.colors.border, RoundedCornerShape(style.metrics.cornerSize))
          .widthIn(max = 500.dp)
          .heightIn(max = 250.dp),
      ) {
        // The carousel pages through every artifact, including ones without a screenshot.
        Carousel(
          modifier = Modifier.fillMaxSize(),
          itemCount = artifacts.size,
          state = rememberLazyListState(),
        ) { i ->
          JourneysResultsViewCompact(
            Modifier.fillMaxHeight(),
            artifact = artifacts[i],
            index = i,
            total = artifacts.size,
          )
        }
      }
    }
  }
}

/** Shows [component] when [show] is true, otherwise a [Spacer] with [modifier] in its place. */
@Composable
private fun ShowOrHideComponentWithSpace(show: Boolean, modifier: Modifier, component: @Composable () -> Unit) {
  if (show) component() else Spacer(modifier)
}
