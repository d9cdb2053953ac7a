package com.android.studio.ml.devmode

import com.android.studio.ml.aida.AidaModel
import com.android.studio.ml.aida.AidaModelProvider
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/** Model backing for Developer Mode */
class DevModeModel(private val backend: Model) : Model {

  private var previousPrompt: Prompt? = null

  override fun config(): ModelConfig = backend.config()

  // Transformations always go through an Aida model, even when the chat backend is something else.
  private fun getTransformationBackend(): Model =
    backend as? AidaModel ?: AidaModelProvider().model

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    val behavior = DevModePlayback.behavior
    val devModeChatCache = DevModeCache.chatCache
    val question = devModeChatCache.getPromptQuestion(prompt)

    val cachedAnswer = devModeChatCache.get(prompt)
    if (cachedAnswer != null) {
      // A replayed prompt also becomes the target of a following command question.
      previousPrompt = prompt
      return devModeChatCache.replay(behavior, cachedAnswer)
    }

    // Nothing in the cache, so hit the backend.
    behavior.onCacheMiss(question)
    val promptToSend: Prompt

    // These command questions discard the cached conversation of the previous prompt and send that
    // prompt again, so its answer is re-recorded. With no previous prompt, the command itself is
    // sent. previousPrompt is left unchanged, so repeated commands keep targeting the same prompt.
    when (question) {
      "!!",
      "?!",
      "DEL" -> {
        if (previousPrompt != null) {
          devModeChatCache.deleteConversation(previousPrompt!!)
        }
        promptToSend = if (previousPrompt != null) previousPrompt!! else prompt
      }
      else -> {
        previousPrompt = prompt
        promptToSend = prompt
      }
    }

    // For chat: capture real responses and store in cache.
    devModeChatCache.onNewConversation()
    var startTimeMs = System.currentTimeMillis()
    val contentFlow = backend.generateContent(promptToSend, config).filterIsInstance<Content.TextContent>()

    // Disable flush/persist while streaming -- the onEach handler must finish and update the
    // conversation structure efficiently almost instantly.
    val autoSave = devModeChatCache.storage.autoSave
    val autoFlush = devModeChatCache.storage.autoFlush
    // Persistence is switched off while streaming and switched back on in onCompletion. That runs
    // only once the returned flow is collected to an end, whether it finishes normally, fails or
    // is cancelled.
    devModeChatCache.storage.autoSave = emptySet()
    devModeChatCache.storage.autoFlush = false
    // putAnswer returns the conversation to pass to the next call.
    var conversation = devModeChatCache.putQuestion(promptToSend)

    // DevMode only holds the text chunks of the response.
    return contentFlow
      .
      // onEach is for saving responses to the database
      onEach { chunk ->
        val now = System.currentTimeMillis()
        // Each chunk stores the time since the previous chunk. Chunks arriving 100 ms and 250 ms
        // after the start store 100 and 150.
        conversation = devModeChatCache.putAnswer(chunk, now - startTimeMs, conversation)
        startTimeMs = now
      }
      .onCompletion {
        devModeChatCache.storage.autoSave = autoSave
        devModeChatCache.storage.autoFlush = autoFlush
      }
  }

  override suspend fun generateCode(
    userQuery: String,
    fileContext: FileWithSelection?,
    language: String,
    config: GenerationConfig,
    history: Prompt?,
    legacyClientSidePrompt: Prompt?,
    isTransformUseCase: Boolean
  ): List<Content> {
    val behavior = DevModePlayback.behavior
    val devModeTransformCache = DevModeCache.transformCache
    var cachedTransformed: Pair<DevModeCache.Entry, List<Content.TextContent>>? =
      devModeTransformCache.get(userQuery, fileContext, history)

    if (cachedTransformed != null) {
      val diff = cachedTransformed.first
      val result = cachedTransformed.second

      behavior.replayWait(diff)
      return result
    }

    // Nothing in the cache, so hit back end directly
    behavior.onCacheMiss(userQuery)
    val startMs = System.currentTimeMillis()
    val result =
      getTransformationBackend()
        .generateCode(
          userQuery,
          fileContext,
          language,
          config,
          history,
          legacyClientSidePrompt,
          isTransformUseCase
        )
        .filterIsInstance<Content.TextContent>()
    // The duration covers the whole backend call and is stored with the entry.
    val durationMs = System.currentTimeMillis() - startMs
    devModeTransformCache.onNewTransform()
    devModeTransformCache.put(userQuery, fileContext, history, result, durationMs)

    return result
  }
}
