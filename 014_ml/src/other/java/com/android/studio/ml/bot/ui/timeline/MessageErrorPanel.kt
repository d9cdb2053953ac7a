/*
 * Renders an error message chunk as a banner in the timeline. The banner is an error or warning
 * variant chosen by the error's severity, and both variants get the chunk text plus actions built
 * from the error's action keys by the active provider's error handler in the given scope. The
 * panel is transparent, indented to line up with bot responses, and exposes the error to the UI
 * inspector.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.intellij.openapi.Disposable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.CoroutineScope

/**
 * A banner panel used to show errors in the Studio Bot timeline.
 *
 * The severity level of the error is used to determine the banner style.
 */
class MessageErrorPanel(
  disposable: Disposable,
  chunk: MessageChunk.ErrorMessageChunk,
  scope: CoroutineScope,
) : BorderLayoutPanel() {

  /**
   * This when is an expression with no else branch, so Kotlin requires these two branches to cover
   * every severity value.
   */
  private val bannerPanel =
    when (chunk.error.severity) {
      ModelError.Severity.Error -> {
        BannerPanel.createErrorVariant(
          disposable = disposable,
          message = chunk.text,
          actions =
            ModelProvider.activeModelProvider()
              .errorHandler
              .convertKeysToActions(chunk.error.actions, scope),
        )
      }
      ModelError.Severity.Warning -> {
        BannerPanel.createWarningVariant(
          disposable = disposable,
          message = chunk.text,
          actions =
            ModelProvider.activeModelProvider()
              .errorHandler
              .convertKeysToActions(chunk.error.actions, scope),
        )
      }
    }

  init {
    isOpaque = false
    // JBUI.Borders.empty applies scaling itself, which is why the unscaled inset is passed.
    border = JBUI.Borders.empty(0, StudioBotUi.Metrics.Timeline.Message.BotResponse.insets.unscaled.left)

    registerUiInspectorInfoProvider(this) { mapOf("error" to chunk.error) }

    addToTop(bannerPanel)
  }
}
