package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Every method requires the caller to pass the conversation flow and buffer.
 */
interface BotModel {
    /**
     * When displayText is not passed, it is the same as query.
     */
    suspend fun converseAndPersist(
        query: String,
        project: Project,
        contextDrawerState: ContextDrawerState?,
        modelProvider: ModelProvider,
        verifiedResponseHandler: VerifiedResponseHandler? = null,
        displayText: String = query,
        attachments: List<Attachment> = listOf(),
        inlineReferenceRanges: List<TextRange> = listOf(),
        config: GenerationConfig? = null,
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
        responseMode: ResponseMode,
    )

    /**
     * When displayText is not passed, it comes from the query string of the prompt's last message
     * only.
     */
    suspend fun converseAndPersistPrompt(
        prompt: Prompt,
        project: Project,
        modelProvider: ModelProvider,
        verifiedResponseHandler: VerifiedResponseHandler? = null,
        displayText: String = prompt.lastMessage().queryString(),
        config: GenerationConfig? = null,
        isMarkdown: Boolean = true,
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
        responseMode: ResponseMode,
    )

    /**
     * The default factory uses only the id it is given. It wraps the caller's fixed response in
     * one text chunk with SmlMetadata.NONE and an empty list.
     */
    suspend fun converseAndPersistWithResponse(
        query: String,
        response: String,
        config: GenerationConfig? = null,
        responseChunkFactory: (String) -> SmlConversation.ResponseChunk =
            { id ->
                SmlConversation.TextChunk(
                    response,
                    id,
                    SmlMetadata.NONE,
                    false,
                    emptyList(),
                )
            },
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
    )

    /**
     * Here displayText has no default, and there is no response mode or generation config.
     */
    suspend fun runAgent(
        agent: Agent,
        project: Project,
        modelProvider: ModelProvider,
        displayText: String,
        attachments: List<Attachment> = listOf(),
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
    )
}
