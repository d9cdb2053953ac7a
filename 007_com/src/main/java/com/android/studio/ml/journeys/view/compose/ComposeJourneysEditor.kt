/*
 * Renders the journeys editor from view-model state, showing a sync warning, a loading spinner or
 * the editor body, in that order of priority. The body stacks the title and description fields, a
 * toolbar and the journey actions, with dividers between them, and reports focus changes to the
 * listener. Each text field holds local state seeded from the model and forwards every edit to the
 * listener. It also sends a separate write-to-model call when focus leaves the field. The toolbar
 * shows only a stop control while a flagged recorder is active, and otherwise shows run, optional
 * record, and clear-results buttons.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.recorder.RecorderService.Companion.RunningState
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.tools.adtui.common.primaryContentBackground
import com.android.tools.idea.flags.StudioFlags

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.WarningDefaultBanner
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textFieldStyle

/**
 * The caller's modifier is applied only to the editor column, so the banner and spinner ignore it.
 */
@Composable
fun JourneysEditorUI(
    modifier: Modifier = Modifier,
    model: JourneysEditorViewModel,
    listener: JourneysEditorViewListener,
    simpleKeymap: SimpleKeyMap,
) {
    val isLoading = model.isLoading.value
    val syncErrorMessage = model.syncErrorMessage.value

    // A sync error outranks loading: if both are set, only the banner appears and the editor body
    // is not composed.
    if (syncErrorMessage != null) {
        WarningDefaultBanner(syncErrorMessage, modifier = Modifier.testTag("JourneysEditor.editor.warningBanner"))
    } else if (isLoading) {
        Loading(Modifier.testTag("JourneysEditor.editor.loadingSpinner"))
    } else {
        // Focus here covers the whole editor subtree, so hasFocus stays true while any field or
        // button inside has focus and turns false only when focus leaves the editor.
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .background(primaryContentBackground.toComposeColor())
                    .onFocusChanged { listener.editorHasFocus(it.hasFocus) }
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                JourneyTitle(
                    modifier = Modifier.testTag("JourneysEditor.editor.title"),
                    model = model,
                    listener = listener
                )
                JourneyDescription(
                    modifier = Modifier.testTag("JourneysEditor.editor.description"),
                    model = model,
                    listener = listener
                )
            }

            Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), thickness = 1.dp)

            Toolbar(
                modifier = Modifier.testTag("JourneysEditor.editor.toolbar"),
                model = model,
                listener = listener
            )

            Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), thickness = 1.dp)

            JourneyActions(
                modifier = Modifier.testTag("JourneysEditor.editor.actions"),
                simpleKeymap = simpleKeymap,
                model = model,
                listener = listener
            )
        }
    }
}

@Composable
private fun Loading(modifier: Modifier) {
    // The box fills the available space and centres the spinner within it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CircularProgressIndicator(Modifier.align(Alignment.Center))
    }
}

@Composable
fun JourneyTitle(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = JewelTheme.defaultTextStyle,
    model: JourneysEditorViewModel,
    listener: JourneysEditorViewListener,
) {
    // Keying remember on the model name makes a model-side rename replace the field state, which
    // drops any unsaved local text. Example: the model holds "A" and the user types "AB" without
    // committing; if the model then changes to "C", the field shows "C".
    val textState = remember(model.name.value) { TextFieldState(model.name.value) }
    // Keying on textState restarts the collector for each new state. snapshotFlow emits the
    // current text first, so nameTextUpdated also receives the seeded model name, and after that
    // it receives each distinct edit.
    LaunchedEffect(textState) {
        snapshotFlow { textState.text.toString() }.collectLatest { listener.nameTextUpdated(it) }
    }
    Row(
        // Commits the edited name once the field loses focus.
        modifier = modifier.background(Color.Transparent).fillMaxWidth().onFocusChanged {
            // This fires when focus leaves the row, which contains only the text field, and it
            // commits the full current text. Example: typing "AB" sends "A" and "AB" through
            // nameTextUpdated, and then blurring sends "AB" once to nameTextUpdatedWriteToModel.
            if (!it.hasFocus) listener.nameTextUpdatedWriteToModel(textState.text.toString())
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val colors = JewelTheme.textFieldStyle.colors
        TextField(
            state = textState,
            modifier = Modifier.widthIn(150.dp),
            textStyle = textStyle.merge(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 20.sp),
            style = ComposeJourneysUtil.rememberBorderlessTextFieldStyle(colors.content, colors.contentFocused),
            placeholder = { Text("Journey name", maxLines = 1, softWrap = false) },
        )
    }
    Divider(orientation = Orientation.Horizontal, color = JewelTheme.globalColors.borders.normal)
}

@Composable
fun JourneyDescription(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = JewelTheme.defaultTextStyle,
    model: JourneysEditorViewModel,
    listener: JourneysEditorViewListener,
) {
    // The same reseeding rule applies as for the title: a model-side description change replaces
    // the state and discards uncommitted local edits.
    val textState = remember(model.description.value) { TextFieldState(model.description.value) }
    LaunchedEffect(textState) {
        // Every distinct edit, including the initial seeded value, goes to descriptionTextUpdated.
        // The model write happens only in the focus handler below.
        snapshotFlow { textState.text.toString() }.collectLatest { listener.descriptionTextUpdated(it) }
    }
    Row(
        // Commits the edited description once the field loses focus.
        modifier = modifier.background(Color.Transparent).fillMaxWidth().onFocusChanged {
            if (!it.hasFocus) listener.descriptionTextUpdatedWriteToModel(textState.text.toString())
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The same info colour is passed for both the normal and focused states, so the
        // description does not change colour when focused.
        val textColors = JewelTheme.globalColors.text.info
        TextField(
            state = textState,
            modifier = Modifier.widthIn(150.dp),
            textStyle = textStyle.merge(fontSize = 14.sp, lineHeight = 18.sp),
            style = ComposeJourneysUtil.rememberBorderlessTextFieldStyle(textColors, textColors),
            placeholder = { Text("Description associated with the journey", maxLines = 1, softWrap = false) },
        )
    }
    Divider(orientation = Orientation.Horizontal, color = JewelTheme.globalColors.borders.normal)
}

@Composable
fun Toolbar(
    modifier: Modifier = Modifier,
    model: JourneysEditorViewModel,
    listener: JourneysEditorViewListener,
) {
    // Reading through the delegate here means every branch below uses one recorder state value for
    // this composition.
    val recorderState by model.recorderRunningState

    // The stop-only layout is used only when the recording flag is on and the recorder is in any
    // state other than STOPPED. In every other case, including the flag being off, the
    // run/record/clear layout is used.
    if (StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get() == true && recorderState != RunningState.STOPPED) {
        Row(
            modifier = modifier.background(Color.Transparent).padding(horizontal = 7.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tooltip({ Text(recorderState.tooltip) }) {
                IconButton(
                    onClick = listener::onStopRecorder,
                    modifier = Modifier.padding(5.dp),
                    enabled = recorderState !== RunningState.STOPPING && recorderState !== RunningState.STARTING,
                ) {
                    Icon(key = AllIconsKeys.Actions.Suspend, contentDescription = recorderState.tooltip)
                }
            }
        }
    } else {
        Row(
            modifier = modifier.background(Color.Transparent).padding(horizontal = 7.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tooltip({ Text(model.runButtonTooltipText.value) }) {
                // While a run is in progress, a small spinner replaces the run button, so a second
                // run cannot be started from here. The tooltip still wraps the spinner.
                if (model.isRunning.value) {
                    Box(Modifier.padding(4.dp)) {
                        CircularProgressIndicator(Modifier.size(16.dp))
                    }
                } else {
                    // The enabled flag is read only when the button is composed, that is, when no
                    // run is in progress.
                    val isRunButtonEnabled by model.isRunButtonEnabled
                    IconButton(
                        onClick = { listener.runOnDevice() },
                        enabled = isRunButtonEnabled,
                    ) {
                        Icon(key = AllIconsKeys.Actions.Execute, contentDescription = "Run")
                    }
                }
            }
            // This block runs inside the else branch with the flag on, so the recorder state here
            // must be STOPPED. The record tooltip therefore always shows the STOPPED state's text.
            if (StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get() == true) {
                Tooltip({ Text(recorderState.tooltip) }) {
                    IconButton(
                        onClick = { listener.onStartRecorder() },
                        focusable = true,
                    ) {
                        Icon(key = AllIconsKeys.Debugger.Db_set_breakpoint, contentDescription = "Record")
                    }
                }
            }
            Tooltip({ Text("Clear test results") }) {
                // Clearing is offered only when the model reports test results, so the button
                // stays disabled while there are none to clear.
                val enabled = model.hasTestResults.value
                IconButton(
                    onClick = { listener.resetTestResults() },
                    modifier = Modifier.padding(5.dp),
                    enabled = enabled,
                ) {
                    Icon(key = AllIconsKeys.Actions.Rollback, contentDescription = "Clear test results")
                }
            }
        }
    }
    // The closing divider is drawn after either toolbar layout.
    Divider(orientation = Orientation.Horizontal, color = JewelTheme.globalColors.borders.normal)
}
