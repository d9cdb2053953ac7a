package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** The model provider the assistant uses now; it changes with the user's choice and sign-in. */
interface ActiveModelProvider {
  val modelProvider: StateFlow<ModelProvider?>

  fun currentOrNull(): ModelProvider? = modelProvider.value

  companion object {
    fun getInstance(): ActiveModelProvider =
      ApplicationManager.getApplication().getService(ActiveModelProvider::class.java)

    internal fun getImpl(): ActiveModelProviderImpl = getInstance() as ActiveModelProviderImpl
  }
}
