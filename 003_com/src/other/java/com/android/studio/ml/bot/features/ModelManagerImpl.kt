package com.android.studio.ml.bot.features

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.FeatureCategory.CodeCompletion
import com.android.studio.ml.bot.features.FeatureCategory.Core
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.Service
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * This service is responsible for providing the proper model to each feature for execution. It
 * handles the current override state for models and delegates accordingly.
 */
@Service(Service.Level.APP)
class ModelManagerImpl(
    private val coroutineScope: CoroutineScope,
    private val appSettings: () -> StudioBotAppSettings,
    modelProvidersFetcher: () -> Iterable<ModelProvider>,
) : ModelManager {

  /**
   * Platform entry point: settings and the provider extension list are read only when first
   * needed, not at construction.
   */
  constructor(
      coroutineScope: CoroutineScope
  ) : this(
      coroutineScope,
      { StudioBotAppSettings.getInstance() },
      { ModelProvider.EP_NAME.extensionList },
  )

  // onboarding state of every provider, keyed by the provider's id
  override val allModelsByProviderName =
      combine(
              modelProvidersFetcher().map {
                // Pairs each provider's id with its live onboarding state, so the combined map
                // updates whenever any provider's state changes.
                it.onboarder.state.mapStateIn(coroutineScope) { onboarder -> it.id to onboarder }
              }
          ) {
            // With duplicate provider ids, the later provider's state wins; iteration order
            // otherwise follows the provider list.
            it.toMap()
          }
          .stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap<String, ModelOnboarder.State>())

  override fun <M> getModel(category: FeatureCategory<M>): StateFlow<M?> =
      appSettings()
          .modelOverrides
          .combine(allModelsByProviderName) { overrides, models -> overrides to models }
          .stateIn(
              coroutineScope,
              SharingStarted.Eagerly,
              appSettings().modelOverrides.value to allModelsByProviderName.value,
          )
          .mapStateIn(coroutineScope) {
            // A category-level override is keyed by the category's simple class name; with no
            // override, the default model is chosen.
            val modelId = it.first[category::class.simpleName]
            if (modelId == null) {
              // Returns null when no provider has finished onboarding.
              findDefaultModel(category)
            } else {
              findModel(modelId, category)
            }
          }

  override fun <M> getModel(feature: Feature<M>): StateFlow<M?> {
    // we go through the category and then to the specific feature since the `getModel` which
    // accepts a category
    // will handle the case where a user overrides an entire category and not the specific feature
    val initialModelId = appSettings().modelOverrides.value[feature::class.simpleName]
    // Computed synchronously so the returned flow starts with a resolved model. A feature override
    // takes precedence over its category's.
    val initialOverride =
        if (initialModelId == null) {
          getModel(feature.category).value
        } else {
          findModel(initialModelId, feature.category)
        }
    return appSettings()
        .modelOverrides
        .flatMapConcat {
          val modelId = it[feature::class.simpleName]
          if (modelId == null) {
            // Falls back to the category flow, so category overrides and defaults still apply.
            getModel(feature.category)
          } else {
            flowOf(findModel(modelId, feature.category))
          }
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialOverride)
  }

  override fun <M> overrideModel(category: FeatureCategory<M>, id: ModelId) {
    appSettings().overrideModel(category, id)
  }

  override fun <M> overrideModel(feature: Feature<M>, id: ModelId) {
    appSettings().overrideModel(feature, id)
  }

  override fun <M> unsetOverride(category: FeatureCategory<M>) {
    appSettings().unsetOverride(category)
  }

  override fun <M> unsetOverride(feature: Feature<M>) {
    appSettings().unsetOverride(feature)
  }

  /**
   * Finds a model with the given id by looking into supported models
   *
   * Supported models include the generative AI model and code completion models
   */
  @Suppress("UNCHECKED_CAST")
  internal fun <M> findModel(modelId: ModelId, category: FeatureCategory<M>): M? =
      allModelsByProviderName.value
          .mapNotNull { (_, onboarderState) ->
            if (ModelOnboarder.State.isComplete(onboarderState)) {
              onboarderState.modelProvider.let {
                when {
                  // The core model matches by the id derived from its config; the completion model
                  // matches by its own id.
                  modelId == ModelId.getId(it.model.config()) && category == Core -> it.model
                  modelId == it.completionModel?.id && category == CodeCompletion ->
                      it.completionModel
                  else -> null
                }
              }
            } else {
              // Providers that have not completed onboarding never supply a model, even if
              // explicitly overridden.
              null
            }
          }
          .firstNotNullOfOrNull { it } as M?

  /**
   * Do a first pass looking into supported models for first one which is onboarded.
   *
   * Supported models include the generative AI model and code completion models
   */
  @Suppress("UNCHECKED_CAST")
  internal fun <M> findDefaultModel(category: FeatureCategory<M>): M? =
      allModelsByProviderName.value
          .mapNotNull { (_, onboarderState) ->
            if (ModelOnboarder.State.isComplete(onboarderState)) {
              onboarderState.modelProvider.let {
                when (category) {
                  // The first onboarded provider in list order wins.
                  CodeCompletion -> it.completionModel
                  Core -> it.model
                }
              }
            } else {
              null
            }
          }
          .firstNotNullOfOrNull { it } as M?
}
