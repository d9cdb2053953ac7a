package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.adtui.compose.StudioTheme
import java.beans.PropertyChangeListener
import javax.swing.UIManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.foundation.GlobalColors

private const val LAF_KEY_TOOLWINDOW_BG = "ToolWindow.background"

/**
 * Emits the current tool window background color, and again whenever the look and feel or the
 * tool window background key changes.
 */
private val toolwindowBackgroundColor: Flow<Color> = callbackFlow {
    val listener = PropertyChangeListener { evt ->
        if (evt.propertyName == LAF_KEY_TOOLWINDOW_BG || evt.propertyName == "lookAndFeel") {
            // The listener cannot suspend, so trySend is used. If the flow's buffer is full, this
            // value is dropped.
            trySend(retrieveColorOrUnspecified(LAF_KEY_TOOLWINDOW_BG))
        }
    }
    // The listener is registered before the first value is read, so a change that lands between
    // the two still gets emitted.
    UIManager.addPropertyChangeListener(listener)
    send(retrieveColorOrUnspecified(LAF_KEY_TOOLWINDOW_BG))
    // This keeps the flow open until its collector cancels, then removes the listener. Each
    // collector registers its own listener.
    awaitClose { UIManager.removePropertyChangeListener(listener) }
}

/**
 * The theme for Studio Gemini UI. Wraps [StudioTheme] and provides the UI flags, the UI debug
 * flags and the tool window background color to [content].
 */
@Composable
fun StudioBotTheme(content: @Composable () -> Unit) {
    StudioTheme {
        // This is Color.Unspecified until the flow emits its first value.
        val toolWindowBackground by toolwindowBackgroundColor.collectAsState(Color.Unspecified)
        CompositionLocalProvider(
            LocalStudioBotFlags provides StudioBotFlags.getInstance(),
            LocalStudioBotDebugFlags provides StudioBotDebugFlags.getInstance(),
            LocalToolwindowBackground provides toolWindowBackground,
            content = content,
        )
    }
}

/** The UI flags. */
val LocalStudioBotFlags =
    staticCompositionLocalOf<StudioBotFlags> {
        error("LocalStudioBotFlags not provided.")
    }

/** The UI debug flags. */
val LocalStudioBotDebugFlags =
    staticCompositionLocalOf<StudioBotDebugFlags> {
        error("LocalStudioBotDebugFlags not provided.")
    }

/** The tool window background color, provided by [StudioBotTheme]. */
@ApiStatus.Experimental
val LocalToolwindowBackground =
    staticCompositionLocalOf<Color> {
        // Reading this outside StudioBotTheme throws.
        error("No ToolwindowBackground provided. Have you forgotten the theme?")
    }

@get:ApiStatus.Experimental
val GlobalColors.toolwindowBackground: Color
    @Composable
    @JvmName("getToolwindowBackground")
    get() = LocalToolwindowBackground.current
