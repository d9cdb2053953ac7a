// Stand-in for the analytics message com.google.wireless.android.sdk.stats.JniInspectionEvent: a JNI inspection or
// completion ran (a usage), or how long it took (a performance sample), with builders in the protobuf style (nothing is
// sent anywhere).
package com.google.wireless.android.sdk.stats

class JniInspectionEvent private constructor(
  val type: JniInspectionType, val eventCategory: EventCategory, val performanceEvent: PerformanceEvent?,
) {
  enum class JniInspectionType {
    UNKNOWN_JNI_INSPECTION_TYPE, PARAMETERS_INSPECTION_EVENT, FIND_METHOD_INSPECTION_EVENT, REGISTER_NATIVES_INSPECTION_EVENT,
    ONLOAD_INSPECTION_EVENT, KOTLIN_INTERNAL_EXTERNAL_FUNCTION_INSPECTION_EVENT, FIND_CLASS_COMPLETION_EVENT,
    REGISTER_NATIVES_COMPLETION_EVENT,
  }

  enum class EventCategory { UNKNOWN_EVENT_CATEGORY, USAGE_EVENT, PERFORMANCE_EVENT }

  class PerformanceEvent private constructor(val delayMs: Int) {
    class Builder {
      private var delayMs = 0

      fun setDelayMs(value: Int) = apply { delayMs = value }
      fun build() = PerformanceEvent(delayMs)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var type = JniInspectionType.UNKNOWN_JNI_INSPECTION_TYPE
    private var eventCategory = EventCategory.UNKNOWN_EVENT_CATEGORY
    private var performanceEvent: PerformanceEvent? = null

    fun setType(value: JniInspectionType) = apply { type = value }
    fun setEventCategory(value: EventCategory) = apply { eventCategory = value }
    fun setPerformanceEvent(value: PerformanceEvent.Builder) = apply { performanceEvent = value.build() }
    fun build() = JniInspectionEvent(type, eventCategory, performanceEvent)
  }

  /**
   * With no performance event set, this prints delayMs=null. A protobuf message would read the
   * unset field's default instance and give 0.
   */
  override fun toString() = "JniInspectionEvent(type=$type, $eventCategory, delayMs=${performanceEvent?.delayMs})"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
