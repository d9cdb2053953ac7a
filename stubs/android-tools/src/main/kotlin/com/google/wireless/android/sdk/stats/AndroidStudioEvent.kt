// Stand-in for the IDE's usage-statistics message com.google.wireless.android.sdk.stats.AndroidStudioEvent: the fields the
// project sets, with a builder in the protobuf style.
package com.google.wireless.android.sdk.stats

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
) {
  enum class EventKind { UNKNOWN_EVENT_KIND, GAME_TOOLS_PING, SOONG_SYNC_EVENT, SOONG_RUN_EVENT, JNI_INSPECTION, JOURNEY_FINISHED_EVENT, JOURNEY_ENGINE_ERROR_EVENT }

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
    val journeyFinishedEventBuilder: JourneyFinishedEvent.Builder = JourneyFinishedEvent.newBuilder()
    val journeyEngineErrorEventBuilder: JourneyEngineErrorEvent.Builder = JourneyEngineErrorEvent.newBuilder()

    fun setKind(value: EventKind) = apply { kind = value }
    fun setProductDetails(value: ProductDetails) = apply { productDetails = value }
    fun setMachineDetails(value: MachineDetails) = apply { machineDetails = value }
    fun setJvmDetails(value: JvmDetails) = apply { jvmDetails = value }
    fun setSoongSyncStats(value: SoongSyncStats.Builder) = apply { soongSyncStats = value.build() }
    fun setProjectId(value: String) = apply { projectId = value }
    fun setSoongRunEvent(value: SoongRunEvent.Builder) = apply { soongRunEvent = value.build() }
    fun setJniInspectionEvent(value: JniInspectionEvent.Builder) = apply { jniInspectionEvent = value.build() }
    fun build() =
      AndroidStudioEvent(
        kind, productDetails, machineDetails, jvmDetails, soongSyncStats, projectId, soongRunEvent, jniInspectionEvent,
        journeyFinishedEventBuilder.build().takeIf { kind == EventKind.JOURNEY_FINISHED_EVENT },
        journeyEngineErrorEventBuilder.build().takeIf { kind == EventKind.JOURNEY_ENGINE_ERROR_EVENT },
      )
  }

  override fun toString() = "AndroidStudioEvent(kind=$kind, $productDetails, $machineDetails, $jvmDetails)"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
