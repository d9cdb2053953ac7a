/*
 * Looks up a verified reply for the display text and, when one exists, emits it once into the
 * collector as a chunk marked verified, tagged with the request's conversation id.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Emits the handler's verified reply for [displayText], if there is one, as a final text chunk.
 */
internal suspend fun verifiedAnswerFlow(
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    request: SmlConversation.Request,
    metadata: MutableStateFlow<SmlMetadata>,
    collector: FlowCollector<SmlConversation.TextChunk>,
) {
    // A null handler and a null result from getReply both leave reply null, so nothing is emitted.
    val reply = verifiedResponseHandler?.getReply(displayText)
    if (reply != null) {
        // metadata.value is read only here, so the chunk carries the state flow's value at
        // emission time.
        collector.emit(
            SmlConversation.TextChunk(
                text = reply,
                conversationId = request.conversationId,
                metadata = metadata.value,
                verified = true,
            )
        )
    }
}
