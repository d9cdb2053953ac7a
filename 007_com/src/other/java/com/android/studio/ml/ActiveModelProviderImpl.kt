/*
 * Tracks which ModelProvider is active and publishes it through a StateFlow that starts at the
 * constructor's initial value. On construction it collects the user-info flow in the given scope,
 * maps each value to a provider, and routes it through setModelProvider. A null user info maps to
 * a null provider. setModelProvider either replaces the published provider or keeps an active
 * dev-mode provider published and hands the new one to it as its backend model.
 */
package com.android.studio.ml

import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.devmode.setDevModeBackendModel
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

/** A class that determines the active ModelProvider. */
@VisibleForTesting
class ActiveModelProviderImpl @JvmOverloads constructor(
  coroutineScope: CoroutineScope,
  geminiUserInfoProvider: GeminiUserInfoProvider = GeminiUserInfoProvider.current(),
  initial: ModelProvider? = null,
) : ActiveModelProvider {
  private val logger = Logger.getInstance(ActiveModelProviderImpl::class.java)

  /**
   * Written only by setModelProvider after construction; outside code reads it through the
   * read-only modelProvider view.
   */
  private val _modelProviderFlow = MutableStateFlow(initial)

  override val modelProvider: StateFlow<ModelProvider?> = _modelProviderFlow

  init {
    geminiUserInfoProvider.userInfo
      .onEach { userInfo ->
        val newModelProvider = userInfo?.getModelProvider()
        logger.info(
          "Active ModelProvider changed due to change in product variant. Now it's:\n$newModelProvider"
        )
        setModelProvider(newModelProvider)
      }
      .launchIn(coroutineScope)
  }

  fun setModelProvider(modelProvider: ModelProvider?) {
    val current = _modelProviderFlow.value
    // For example, if dev mode is active and the default provider arrives, dev mode stays
    // published with the default as its backend. If null arrives, the else branch clears the flow
    // to null.
    if (current is DevModeModelProvider && modelProvider != null && modelProvider !is DevModeModelProvider) {
      // While the dev mode provider is active, a change to another provider only updates the
      // backend model of the dev mode provider instead of replacing it.
      setDevModeBackendModel(current, modelProvider)
    } else {
      _modelProviderFlow.value = modelProvider
    }
  }

  /**
   * Business users get the enterprise-tier provider and fall back to the default when that returns
   * null. Free users always get the default.
   */
  private fun GeminiUserInfo.getModelProvider():
    ModelProvider =
    when (this) {
      is GeminiUserInfo.Free -> ModelProvider.defaultModelProvider()
      is GeminiUserInfo.Business -> ModelProvider.enterpriseTierProvider() ?: ModelProvider.defaultModelProvider()
    }
}
