/*
 * Holds the Journeys editor's icon keys, a text area wrapper and the drag-start helper for action
 * cards. The wrapper passes its arguments to the shared HeightAutoSizingTextArea, adding a scroll
 * state that is remembered for each call site. The drag helper creates a LazyScrollHandler from
 * the list state and from the focus, dragged-index, first-visible-index and first-visible-offset
 * states the caller holds, so the handler and the caller share those states.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The icons of the Journeys editor's action cards and their menu. */
internal val DragDropIconKey = IntelliJIconKey("general/dragDrop.svg", "general/dragDrop.svg", JourneysEditorComposeUi::class.java)
/**
 * Each key uses the same icon path twice, once for each of IntelliJIconKey's two path arguments,
 * and passes JourneysEditorComposeUi as its class.
 */
internal val MoreOptionsIconKey = IntelliJIconKey("actions/more.svg", "actions/more.svg", JourneysEditorComposeUi::class.java)
internal val GotoCodeIconKey = IntelliJIconKey("actions/editSource.svg", "actions/editSource.svg", JourneysEditorComposeUi::class.java)
internal val InspectionIconKey = IntelliJIconKey("general/inspectionsEye.svg", "general/inspectionsEye.svg", JourneysEditorComposeUi::class.java)
internal val MoveUpIconKey = IntelliJIconKey("actions/moveUp.svg", "actions/moveUp.svg", JourneysEditorComposeUi::class.java)
internal val AddIconKey = IntelliJIconKey("general/add.svg", "general/add.svg", JourneysEditorComposeUi::class.java)

/** An action card's text area, as high as its text (within the modifier's bounds). */
@Composable
internal fun HeightAutoSizingTextArea(
  textState: TextFieldState,
  style: TextAreaStyle,
  placeholder: @Composable () -> Unit,
  modifier: Modifier = Modifier,
) = com.android.studio.ml.bot.ui.compose.components.HeightAutoSizingTextArea(
  state = textState,
  style = style,
  verticalScroll = rememberScrollState(),
  modifier = modifier,
  placeholder = placeholder,
)

/** The start of a card's drag: a focused card becomes the dragged one (see [LazyScrollHandler]). */
internal fun journeyCardDragStart(
  itemIndex: Int,
  listState: LazyListState,
  hasFocusState: MutableState<Boolean>,
  indexDraggedState: MutableIntState,
  firstVisibleIndexState: MutableIntState,
  firstVisibleItemOffsetState: MutableIntState,
) = LazyScrollHandler(itemIndex, listState, hasFocusState, indexDraggedState, firstVisibleIndexState, firstVisibleItemOffsetState)
