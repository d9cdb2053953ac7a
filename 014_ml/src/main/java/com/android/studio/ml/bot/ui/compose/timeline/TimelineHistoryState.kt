/*
 * Models the chat timeline as one of two states: an empty conversation showing randomly picked
 * starter queries, or a persistent list of messages paired with the lazy list's scroll state.
 * Empty fills its starters from localized bundle keys by default. WithMessages records each scroll
 * request before it performs the scroll.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState

import com.android.studio.ml.Authenticator
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.diagnostic.Logger

import kotlinx.collections.immutable.PersistentList

import org.jetbrains.annotations.VisibleForTesting

/**
 * State indicating whether the timeline is empty (and displays an "empty conversation starters"
 * view) or contains a list of [ComposeMessage]s.
 */
sealed interface TimelineHistoryState {
  /**
   * The default for sampleQueries is evaluated on every construction, so each new Empty gets its
   * own random pick, and data-class equality compares those picks.
   */
  data class Empty(
    val authState: Authenticator.AuthState,
    val secondLineGreeting: String,
    val sampleQueries: List<String> = pickSampleQueries(),
    val bringYourOwnKeyMessage: BringYourOwnKeyMessage?,
    val welcomeInformation: ChatWelcomeInformation?,
  ) : TimelineHistoryState {
    private val logger = Logger.getInstance(Empty::class.java)

    init {
      // An empty list does not stop construction; it is only logged.
      if (sampleQueries.isEmpty()) {
        logger.error("Created timeline empty state with no sample queries")
      }
    }

    companion object {
      /** Number of localizable conversation starters that can be shown */
      private const val TOTAL_SAMPLE_QUERY_COUNT = 11

      /** Number of sample queries shown in the empty state */
      @VisibleForTesting
      const val SAMPLE_QUERIES_TO_DISPLAY = 4

      /**
       * Shuffling the distinct indices 1..11 and taking four gives four different keys. For
       * example, [7, 2, 11, 5] becomes sampleQuery7, sampleQuery2, sampleQuery11 and sampleQuery5.
       */
      fun pickSampleQueries(): List<String> =
          (1..TOTAL_SAMPLE_QUERY_COUNT)
              .toMutableList()
              .shuffled()
              .take(SAMPLE_QUERIES_TO_DISPLAY)
              .map {
                SmlBundle.message("sml.studiobot.timeline.emptyState.sampleQuery$it.plainText")
              }
    }
  }

  data class WithMessages(
    val messages: PersistentList<ComposeMessage>,
    val lazyScrollState: LazyListState = LazyListState(),
  ) : TimelineHistoryState {
    /**
     * -1 means no scroll has been requested. Only scrollToBottom changes it, and it sets it to 0.
     */
    @VisibleForTesting internal var requestedScrollToIndex: Int = -1
      private set

    /**
     * Index 0 is treated as the bottom. The request is recorded before the suspending scroll, so
     * it stays set even if the scroll is cancelled.
     */
    suspend fun scrollToBottom() {
      requestedScrollToIndex = 0
      lazyScrollState.scrollToItem(0)
    }
  }
}
