/*
 * Holds the application-wide next edit prediction settings, persisted to nextEditPrediction.xml
 * through the State object. The plain tuning values go through a delegate that writes into State
 * and publishes on TOPIC when the value changes. modelId and isEnabled have custom accessors that
 * fall back to the built-in model found among the available chat models when nothing is stored.
 * The init block watches the available models so listeners also hear when the derived enabled
 * value flips. Every notification is posted with invokeLater, so listeners run after the setter
 * has returned.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ModelInfo
import com.android.studio.ml.bot.configuration.StudioBotAppSettingsImpl
import com.android.studio.ml.bot.configuration.toModelId
import com.android.studio.ml.bot.configuration.toModelIdState
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.messages.Topic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "NextEditPredictionSettings", storages = [Storage("nextEditPrediction.xml")])
class NextEditPredictionSettings(coroutineScope: CoroutineScope) :
  SimplePersistentStateComponent<NextEditPredictionSettings.State>(State()) {

  interface Listener {
    fun settingsChanged(settings: NextEditPredictionSettings)
  }

  class State : BaseState() {
    var modelId by property<StudioBotAppSettingsImpl.State.ModelIdState?>()
    /**
     * Null means no explicit choice; the predicate counts null as the default, and the isEnabled
     * getter then derives the value from model availability.
     */
    var isEnabled by property<Boolean?>(null) { it == null }
    var autoPredictDelayMs by property(500L)
    var maxNumberOfDocuments by property(3L)
    var maxChangesPerDocument by property(5L)
    var ignoreOutdated by property(true)
    var aggregationPolicy by enum(ControlCreator.AggregationPolicy.NO_AGGREGATION)
    var showWithinLineCount by property(10)
  }

  companion object {
    private const val GEMINI_FOR_GOOGLE_MODEL_ID = "gemini-for-google-2.5-flash"

    val TOPIC: Topic<Listener> = Topic.create("Next Edit Prediction Settings Changed", Listener::class.java)

    fun getInstance(): NextEditPredictionSettings = service()
  }

  var autoPredictDelayMs by notify(State::autoPredictDelayMs)
  var maxNumberOfDocuments by notify(State::maxNumberOfDocuments)
  var maxChangesPerDocument by notify(State::maxChangesPerDocument)
  var ignoreOutdated by notify(State::ignoreOutdated)
  var aggregationPolicy by notify(State::aggregationPolicy)
  var showWithinLineCount by notify(State::showWithinLineCount)

  init {
    // The effective enabled state depends on the available models, so listeners are told when it flips.
    var lastEnabledValue = isEnabled
    // Runs on each emission of the available models flow and reads the derived value again, since
    // a stored null makes it depend on those models.
    ChatModelManager.instance.availableModels.onEach {
      val newIsEnabled = isEnabled
      if (newIsEnabled != lastEnabledValue) {
        lastEnabledValue = newIsEnabled
        // lastEnabledValue is updated before publishing, so repeated emissions with the same
        // result send nothing more.
        application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
      }
    }.launchIn(coroutineScope)
  }

  var modelId: ModelId?
    get() {
      val modelId = state.modelId
      if (modelId != null) {
        // If the stored state cannot be turned into a ModelId, this falls through to the built-in
        // model rather than returning null.
        toModelId(modelId)?.let { return it }
      }
      // Null when no available provider offers the built-in model.
      return getInternalModel()?.let { ModelInfo.getInfo(it) }?.modelId
    }
    set(value) {
      val prevVal = state.modelId
      state.modelId = toModelIdState(value)
      // Compares stored state forms, so setting a value that maps to the same state sends no
      // notification.
      if (state.modelId != prevVal) {
        application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
      }
    }

  var isEnabled: Boolean
    get() = state.isEnabled ?: (getInternalModel() != null)
    set(value) {
      val prevVal = state.isEnabled
      state.isEnabled = value
      // Compares against the stored nullable value, so setting true over a stored null notifies
      // even if the effective value was already true.
      if ((value != prevVal)) {
        application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(this) }
      }
    }

  private fun getInternalModel() =
    ChatModelManager.instance.availableModels.value.values.filterIsInstance<ChatModelProviderState.Available>().flatMap { it.configs }
      .firstOrNull { it.id == GEMINI_FOR_GOOGLE_MODEL_ID }

  // Delegates to a state property and notifies listeners when its value changes.
  private fun <T> notify(prop: KMutableProperty1<State, T>): ReadWriteProperty<NextEditPredictionSettings, T> =
    object : ReadWriteProperty<NextEditPredictionSettings, T> {
      override fun getValue(thisRef: NextEditPredictionSettings, property: KProperty<*>): T = prop.get(thisRef.state)

      override fun setValue(thisRef: NextEditPredictionSettings, property: KProperty<*>, value: T) {
        // The old value is read before the write so an unchanged assignment publishes nothing.
        val prevVal = prop.get(thisRef.state)
        prop.set(thisRef.state, value)
        if (prevVal != value) {
          application.invokeLater { application.messageBus.syncPublisher(TOPIC).settingsChanged(thisRef) }
        }
      }
    }
}
