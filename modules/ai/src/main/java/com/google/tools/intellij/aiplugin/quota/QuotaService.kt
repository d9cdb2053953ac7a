package com.google.tools.intellij.aiplugin.quota

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the server said the user's completion quota is used up: the error that said so, until a call succeeds. */
@Service
class QuotaService {
  private val _completionQuotaExhausted = MutableStateFlow<GoogleJsonResponseException?>(null)
  val completionQuotaExhausted: StateFlow<GoogleJsonResponseException?> = _completionQuotaExhausted.asStateFlow()

  fun setCompletionQuotaLimitExhausted(exception: GoogleJsonResponseException) {
    _completionQuotaExhausted.value = exception
  }

  fun resetCompletionQuotaLimit() {
    _completionQuotaExhausted.value = null
  }

  companion object {
    fun getInstance(): QuotaService = service()
  }
}
