// Stand-in for the IDE's usage-statistics message com.google.wireless.android.sdk.stats.AndroidStudioEvent: the fields the
// project sets, with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

/**
 * An unset message field is null here. A protobuf message instead returns the field's default
 * instance from its getter and reports presence through a separate has-check.
 */
class AndroidStudioEvent private constructor(
  val kind: EventKind,
  val productDetails: ProductDetails?,
  val machineDetails: MachineDetails?,
  val jvmDetails: JvmDetails?,
  val soongSyncStats: SoongSyncStats? = null,
  val projectId: String? = null,
  val soongRunEvent: SoongRunEvent? = null,
  val jniInspectionEvent: JniInspectionEvent? = null,
  val journeyFinishedEvent: JourneyFinishedEvent? = null,
  val journeyEngineErrorEvent: JourneyEngineErrorEvent? = null,
  val smlCompletionEvent: SmlCompletionEvent? = null,
  val smlCompletionRequestError: SmlCompletionRequestError? = null,
  val smlTransformEvent: SmlTransformEvent? = null,
  val smlConfigurationEvent: SmlConfigurationEvent? = null,
  val smlAiExcludeEvent: SmlAiExcludeEvent? = null,
  val smlGeolocationEvent: SmlGeolocationEvent? = null,
  val testScenarioEvent: TestScenarioEvent? = null,
  val smlChatBotEvent: SmlChatBotEvent? = null,
  val promptLibraryEvent: PromptLibraryEvent? = null,
) {
  enum class EventKind { UNKNOWN_EVENT_KIND, GAME_TOOLS_PING, SOONG_SYNC_EVENT, SOONG_RUN_EVENT, JNI_INSPECTION, JOURNEY_FINISHED_EVENT, JOURNEY_ENGINE_ERROR_EVENT,
    SML_COMPLETION_EVENT, SML_COMPLETION_REQUEST_ERROR, SML_CODE_TRANSFORMATION_EVENT, SML_CONFIGURATION_EVENT,
    SML_AI_EXCLUDE_EVENT, SML_GEOLOCATION_EVENT, TEST_SCENARIO_EVENT, SML_CHATBOT_EVENT, PROMPT_LIBRARY_EVENT }

  /** Which product sent the event. */
  enum class IdeBrand { UNKNOWN_IDE_BRAND, ANDROID_STUDIO, ANDROID_STUDIO_FOR_PLATFORM, ANDROID_STUDIO_FOR_PLATFORM_INTERNAL }

  class Builder {
    private var kind = EventKind.UNKNOWN_EVENT_KIND
    private var productDetails: ProductDetails? = null
    private var machineDetails: MachineDetails? = null
    private var jvmDetails: JvmDetails? = null
    private var soongSyncStats: SoongSyncStats? = null
    private var projectId: String? = null
    private var soongRunEvent: SoongRunEvent? = null
    private var jniInspectionEvent: JniInspectionEvent? = null
    /**
     * Asking a protobuf builder for a sub-builder marks that field as set, whatever the kind. Here
     * these four sub-builders always exist, and build keeps each one's result only when kind is
     * the matching event kind; for any other kind that field is null.
     */
    val journeyFinishedEventBuilder: JourneyFinishedEvent.Builder = JourneyFinishedEvent.newBuilder()
    val journeyEngineErrorEventBuilder: JourneyEngineErrorEvent.Builder = JourneyEngineErrorEvent.newBuilder()
    val smlCompletionRequestErrorBuilder: SmlCompletionRequestError.Builder = SmlCompletionRequestError.newBuilder()
    val smlGeolocationEventBuilder: SmlGeolocationEvent.Builder = SmlGeolocationEvent.newBuilder()
    private var smlCompletionEvent: SmlCompletionEvent? = null
    private var smlTransformEvent: SmlTransformEvent? = null
    private var smlConfigurationEvent: SmlConfigurationEvent? = null
    private var smlAiExcludeEvent: SmlAiExcludeEvent? = null
    private var testScenarioEvent: TestScenarioEvent? = null
    private var smlChatBotEvent: SmlChatBotEvent? = null
    private var promptLibraryEvent: PromptLibraryEvent? = null

    fun setKind(value: EventKind) = apply { kind = value }
    fun setProductDetails(value: ProductDetails) = apply { productDetails = value }
    fun setMachineDetails(value: MachineDetails) = apply { machineDetails = value }
    fun setJvmDetails(value: JvmDetails) = apply { jvmDetails = value }
    fun setSoongSyncStats(value: SoongSyncStats.Builder) = apply { soongSyncStats = value.build() }
    fun setProjectId(value: String) = apply { projectId = value }
    fun setSoongRunEvent(value: SoongRunEvent.Builder) = apply { soongRunEvent = value.build() }
    fun setJniInspectionEvent(value: JniInspectionEvent.Builder) = apply { jniInspectionEvent = value.build() }
    fun setSmlCompletionEvent(value: SmlCompletionEvent.Builder) = apply { smlCompletionEvent = value.build() }
    fun setSmlTransformEvent(value: SmlTransformEvent.Builder) = apply { smlTransformEvent = value.build() }
    fun setSmlConfigurationEvent(value: SmlConfigurationEvent.Builder) = apply { smlConfigurationEvent = value.build() }
    fun setSmlAiExcludeEvent(value: SmlAiExcludeEvent.Builder) = apply { smlAiExcludeEvent = value.build() }
    fun setTestScenarioEvent(value: TestScenarioEvent.Builder) = apply { testScenarioEvent = value.build() }
    fun setSmlChatBotEvent(value: SmlChatBotEvent.Builder) = apply { smlChatBotEvent = value.build() }
    fun setPromptLibraryEvent(value: PromptLibraryEvent.Builder) = apply { promptLibraryEvent = value.build() }
    fun build() =
      AndroidStudioEvent(
        kind, productDetails, machineDetails, jvmDetails, soongSyncStats, projectId, soongRunEvent, jniInspectionEvent,
        journeyFinishedEventBuilder.build().takeIf { kind == EventKind.JOURNEY_FINISHED_EVENT },
        journeyEngineErrorEventBuilder.build().takeIf { kind == EventKind.JOURNEY_ENGINE_ERROR_EVENT },
        smlCompletionEvent, smlCompletionRequestErrorBuilder.build().takeIf { kind == EventKind.SML_COMPLETION_REQUEST_ERROR },
        smlTransformEvent, smlConfigurationEvent, smlAiExcludeEvent,
        smlGeolocationEventBuilder.build().takeIf { kind == EventKind.SML_GEOLOCATION_EVENT },
        testScenarioEvent, smlChatBotEvent, promptLibraryEvent,
      )
  }

  override fun toString() =
    "AndroidStudioEvent(kind=$kind, $productDetails, $machineDetails, $jvmDetails" +
      listOfNotNull(
        smlCompletionEvent, smlCompletionRequestError, smlTransformEvent, smlConfigurationEvent, smlAiExcludeEvent,
        smlGeolocationEvent, testScenarioEvent, smlChatBotEvent, promptLibraryEvent,
      ).joinToString("") { ", $it" } + ")"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
