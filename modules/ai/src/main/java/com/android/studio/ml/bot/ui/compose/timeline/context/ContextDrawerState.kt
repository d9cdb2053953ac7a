package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.context.ContextDrawerDisplayInfo
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * What the context drawer holds: the files and other attachments the user added (kept per chat session: switching
 * sessions shows that session's attachments) and the context providers with their drawer rows and on/off state
 * (null while context sharing is off).
 */
class ContextDrawerState(
  private val project: Project,
  currentSessionInfoStateFlow: StateFlow<SessionInfo>,
  coroutineScope: CoroutineScope,
) : Disposable {
  private val attachmentsBySession = mutableMapOf<String?, List<ContextDrawerAttachment>>()
  private var sessionId: String? = currentSessionInfoStateFlow.value.id

  private val _userAttachments = MutableStateFlow<List<ContextDrawerAttachment>>(emptyList())
  val userAttachmentsStateFlow: StateFlow<List<ContextDrawerAttachment>> = _userAttachments.asStateFlow()

  /** The attachments the user added to the current session's drawer. */
  val userAttachments: List<ContextDrawerAttachment>?
    get() = _userAttachments.value

  private val _contextProviders = MutableStateFlow<List<ContextProviderWithDisplayInfo>?>(null)
  val contextProvidersStateFlow: StateFlow<List<ContextProviderWithDisplayInfo>?> = _contextProviders.asStateFlow()

  var contextProviders: List<ContextProviderWithDisplayInfo>?
    get() = _contextProviders.value
    set(value) {
      _contextProviders.value = value
    }

  /** The attachments the enabled providers add, as their drawer rows count them. */
  val contextProvidersAttachmentCount: Int
    get() = contextProviders.orEmpty().filter { it.enabled }.sumOf { it.displayInfo?.count ?: 0 }

  private val sessionJob: Job =
    currentSessionInfoStateFlow
      .onEach { info ->
        synchronized(attachmentsBySession) {
          if (info.id != sessionId) {
            attachmentsBySession[sessionId] = _userAttachments.value
            sessionId = info.id
            _userAttachments.value = attachmentsBySession[info.id].orEmpty()
          }
        }
      }
      .launchIn(coroutineScope)

  /** Adds [attachments] the drawer does not hold yet (by id). */
  fun addAttachments(attachments: List<ContextDrawerAttachment>) {
    _userAttachments.value =
      (_userAttachments.value + attachments).distinctBy { it.id }
  }

  fun removeAttachment(attachment: ContextDrawerAttachment) {
    _userAttachments.value = _userAttachments.value.filter { it.id != attachment.id }
  }

  fun clearUserAttachments() {
    _userAttachments.value = emptyList()
  }

  /** Switches a provider on or off (the user's toggle, which later refreshes keep). */
  fun setProviderEnabled(provider: ChatContextProvider, enabled: Boolean) {
    contextProviders = contextProviders?.map { if (it.provider == provider) it.copy(enabled = enabled) else it }
  }

  /** The context of the enabled providers (none while context sharing is off). */
  suspend fun getContextFromProviders(project: Project = this.project): List<Attachment> =
    contextProviders.orEmpty().filter { it.enabled }.flatMap { it.provider.getContext(project) }

  override fun dispose() {
    sessionJob.cancel()
  }

  data class ContextProviderWithDisplayInfo(
    val provider: ChatContextProvider,
    val displayInfo: ContextDrawerDisplayInfo?,
    val enabled: Boolean,
  )
}
