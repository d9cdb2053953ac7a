// Stand-in for the analytics message com.google.wireless.android.sdk.stats.SoongSyncStats: how a Soong sync went, with
// a builder in the protobuf style (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

/**
 * Not a data class: equals is identity here, unlike protobuf's field-by-field equality.
 */
class SoongSyncStats private constructor(
  val trigger: Trigger,
  val status: Status,
  val totalTimeMs: Long,
  val lunchTarget: String,
  val modulePathsList: List<String>,
) {
  enum class Trigger { TRIGGER_UNKNOWN, PROJECT_OPEN, USER_SYNC_ACTION }

  enum class Status { STATUS_UNKNOWN, SUCCESS, FAIL, CANCELLED }

  class Builder {
    private var trigger = Trigger.TRIGGER_UNKNOWN
    private var status = Status.STATUS_UNKNOWN
    private var totalTimeMs = 0L
    private var lunchTarget = ""
    private val modulePaths = mutableListOf<String>()

    fun setTrigger(value: Trigger) = apply { trigger = value }
    fun setStatus(value: Status) = apply { status = value }
    fun setTotalTimeMs(value: Long) = apply { totalTimeMs = value }
    fun setLunchTarget(value: String) = apply { lunchTarget = value }
    fun addAllModulePaths(values: Iterable<String>) = apply { modulePaths += values }
    fun build() = SoongSyncStats(trigger, status, totalTimeMs, lunchTarget, modulePaths.toList())
  }

  /**
   * One fixed line here; protobuf's toString prints the text format instead.
   */
  override fun toString() = "SoongSyncStats(trigger=$trigger, status=$status, totalTimeMs=$totalTimeMs, lunch=$lunchTarget, modules=$modulePathsList)"

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
