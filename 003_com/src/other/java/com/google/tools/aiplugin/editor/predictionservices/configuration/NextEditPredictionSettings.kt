package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ModelInfo
import com.android.studio.ml.bot.configuration.StudioBotAppSettingsImpl
import com.android.studio.ml.bot.configuration.toModelId
import com.android.studio.ml.bot.configuration.toModelIdState
import com.android.tools.idea.studiobot.ModelConfig
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.messages.Topic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
  name = "NextEditPredictionSettings",
  storages = [Storage("nextEditPrediction.xml")],
)
class NextEditPredictionSettings(coroutineScope: CoroutineScope) :
  SimplePersistentStateComponent<NextEditPredictionSettings.State>(State()) {

  /**
   * A stored choice wins. Otherwise the default model's id is used, and the result is null when
   * neither exists.
   */
  var modelId: ModelId?
    get() =
      state.modelId?.toModelId()
        ?: internalModel?.let { ModelInfo.getInfo(it) }?.modelId
    set(value) {
      val prevVal = state.modelId
      state.modelId = value?.toModelIdState()
      // The comparison is made on the stored state form, so setting an equal id does not notify.
      if (state.modelId != prevVal) {
        // Listeners are called later on the application thread, never inside the setter's own
        // call.
        ApplicationManager.getApplication().invokeLater {
          ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).settingsChanged(this)
        }
      }
    }

  var isEnabled: Boolean
    get() =
      state.isEnabled ?: (internalModel != null)

    set(value) {
      val prevVal = state.isEnabled
      state.isEnabled = value
      // When the stored value was null, any assignment notifies, because a Boolean never equals
      // null, even if the effective value stays the same.
      if (value != prevVal) {
        ApplicationManager.getApplication().invokeLater {
          ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).settingsChanged(this)
        }
      }
    }

  var autoPredictDelayMs by notify(State::autoPredictDelayMs)
  var maxNumberOfDocuments by notify(State::maxNumberOfDocuments)
  var maxChangesPerDocument by notify(State::maxChangesPerDocument)
  var ignoreOutdated by notify(State::ignoreOutdated)
  var aggregationPolicy by notify(State::aggregationPolicy)
  var showWithinLineCount by notify(State::showWithinLineCount)

  private val internalModel: ModelConfig?
    get() {
      val chatModelManager = ChatModelManager.getInstance()
      val allProviders: Collection<ChatModelProviderState> =
          chatModelManager.availableModels.value.values

      // With no providers yet, the default is treated as absent, so isEnabled falls back to false
      // until the flow reports models.
      if (allProviders.isEmpty()) {
        thisLogger().warn(
          "ChatModelManager has 0 providers. Manager might not be initialized yet."
        )
        return null
      }

      val (availableProviders, unavailableProviders) =
          allProviders.partition { it is ChatModelProviderState.Available }
      if (availableProviders.isEmpty()) {
        val unavailableReasons =
          unavailableProviders.map {
            val name =
              when (it) {
                is ChatModelProviderState.OnboardingRequired -> it.label
                is ChatModelProviderState.SetUpRequired -> it.label
                is ChatModelProviderState.SignInRequired -> it.label
                is ChatModelProviderState.Unavailable -> "Unknown"
                else -> {
                  thisLogger().error("Unhandled provider state: ${it::class.simpleName}")
                  "Unknown"
                }
              }
            "$name (${it::class.simpleName})"
          }
        thisLogger().info("All providers are unavailable: $unavailableReasons")
        return null
      }

      // When several providers expose the default id, the first in provider order is taken.
      val allAvailableModelIds =
          availableProviders
            .flatMap { (it as ChatModelProviderState.Available).configs }
      val defaultModel = allAvailableModelIds.firstOrNull { it.id == GEMINI_FOR_GOOGLE_MODEL_ID }
      if (defaultModel == null) {
        thisLogger().warn(
          "Could not find default model '$GEMINI_FOR_GOOGLE_MODEL_ID'. Available IDs were: ${allAvailableModelIds.map { it.id }}"
        )
      }

      return defaultModel
    }

  // Delegates to a State property and notifies listeners when the value changes.
  private fun <T> notify(prop: KMutableProperty1<State, T>): ReadWriteProperty<NextEditPredictionSettings, T> =
    object : ReadWriteProperty<NextEditPredictionSettings, T> {
      override fun getValue(thisRef: NextEditPredictionSettings, property: KProperty<*>): T =
        prop.get(thisRef.state)

      // Writes first, then notifies only when the new value differs by equals from the old one.
      override fun setValue(thisRef: NextEditPredictionSettings, property: KProperty<*>, value: T) {
        val prevVal = prop.get(thisRef.state)
        prop.set(thisRef.state, value)
        if (value != prevVal) {
          ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).settingsChanged(thisRef)
          }
        }
      }
    }

  class State : BaseState() {
    var modelId by property<StudioBotAppSettingsImpl.State.ModelIdState?>()
    /**
     * The predicate treats null as the default value, so an unset value is kept distinct from
     * false.
     */
    var isEnabled by property<Boolean?>(null) { it == null }
    var autoPredictDelayMs by property(500L)
    var maxNumberOfDocuments by property(3L)
    var maxChangesPerDocument by property(5L)
    var ignoreOutdated by property(true)
    var aggregationPolicy by enum(ControlCreator.AggregationPolicy.NO_AGGREGATION)
    var showWithinLineCount by property(10)
  }

  init {
    // Baseline for the flow below, so that only a real change in the derived value is announced,
    // not every model update.
    var lastEnabledValue = isEnabled // Track the state from the *previous* notification
    ChatModelManager.getInstance()
      .availableModels
      .onEach {
        // The default of 'isEnabled' depends on the available models, so re-check it here.
        val newIsEnabled = isEnabled
        if (newIsEnabled != lastEnabledValue) { // <-- Check if the state has changed
          lastEnabledValue = newIsEnabled // Update the tracked state
          ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication()
              .messageBus
              .syncPublisher(TOPIC)
              .settingsChanged(this)
          }
        }
      }
      .launchIn(coroutineScope)
  }

  interface Listener {
    fun settingsChanged(settings: NextEditPredictionSettings)
  }

  companion object {
    private const val GEMINI_FOR_GOOGLE_MODEL_ID = "gemini-for-google-2.5-flash"

    val TOPIC =
      Topic.create<Listener>(
        "Next Edit Prediction Settings Changed",
        Listener::class.java,
      )

    /**
     * Fails loudly instead of returning null, so callers can rely on a non-null instance.
     */
    fun getInstance(): NextEditPredictionSettings {
      val serviceClass = NextEditPredictionSettings::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
        ?: throw RuntimeException(
          "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
        )
    }
  }
}
