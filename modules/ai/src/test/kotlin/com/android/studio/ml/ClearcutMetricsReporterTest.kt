/*
 * Checks that the registered usage-statistics reporter turns chat, transform and aiexclude events
 * into tracker events. Each test looks up the single ClearcutMetricsReporter among the metrics
 * extensions. It resets the tracker before logging and then compares the logged events field by
 * field.
 */
package com.android.studio.ml

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent.EventKind
import com.google.wireless.android.sdk.stats.SmlAiExcludeEvent
import com.google.wireless.android.sdk.stats.SmlChatBotEvent
import com.google.wireless.android.sdk.stats.SmlResponseMetadata
import com.google.wireless.android.sdk.stats.SmlTransformEvent
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Test

/** The Android IDE's usage statistics: the registered reporter logs chat and transform events to the usage tracker. */
class ClearcutMetricsReporterTest {
  @Test
  fun `a chat answer and an accepted transform are logged, a failed answer is not`() {
    val reporter = MetricsReporter.EP_NAME.extensionList.filterIsInstance<ClearcutMetricsReporter>().single()
    // The tracker is reset before anything is logged, so the list checked below holds only the
    // events this test logs.
    UsageTracker.deinitialize()
    reporter.logChatBotEvent(ChatBotEvent.BotResponse(SmlMetadata(42, listOf(7)), 1500, 200.milliseconds, ChatBotEvent.BotResponse.ChatMode.CHAT))
    reporter.logChatBotEvent(ChatBotEvent.BotResponseError(SmlMetadata(43), IllegalStateException("no answer")))
    reporter.logTransformEvent(
      TransformEvent.TransformAccepted(SmlMetadata(44), TransformEvent.Kind.DOCUMENT, TransformEvent.Phase.REFINE, "session-1")
    )

    // Destructuring takes the first two events in log order. The size check shows that the error
    // response logged nothing.
    val (chat, transform) = UsageTracker.loggedEvents.also { assertEquals(2, it.size) }
    assertEquals(EventKind.SML_CHATBOT_EVENT, chat.kind)
    // The 200 ms duration does not appear in the logged chat event, whose third field is expected
    // to be null.
    assertEquals(SmlChatBotEvent.BotResponse(SmlResponseMetadata(42, listOf(7)), 1500, null), chat.smlChatBotEvent?.event)
    assertEquals(EventKind.SML_CODE_TRANSFORMATION_EVENT, transform.kind)
    val accepted = transform.smlTransformEvent!!
    assertEquals("session-1", accepted.sessionId)
    assertEquals(SmlTransformEvent.TransformKind.DOCUMENT, accepted.transformKind)
    // The transform's metadata was given no ids besides 44, so the logged list is expected to be
    // empty.
    assertEquals(SmlResponseMetadata(44, emptyList()), accepted.accepted?.metadata)
  }

  @Test
  fun `an aiexclude event's context-blocked flag is logged in its own field`() {
    val reporter = MetricsReporter.EP_NAME.extensionList.filterIsInstance<ClearcutMetricsReporter>().single()
    UsageTracker.deinitialize()
    reporter.logAiExcludeEvent(AiExcludeEvent(contextBlocked = true))
    assertEquals(SmlAiExcludeEvent(null, null, null, true), UsageTracker.loggedEvents.single().smlAiExcludeEvent)
  }
}
