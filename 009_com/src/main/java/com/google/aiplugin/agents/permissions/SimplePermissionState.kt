/*
 * Stores a simple permission's single decision and round-trips it through that decision's id.
 */
package com.google.aiplugin.agents.permissions

data class SimplePermissionState(val decision: PermissionDecision = PermissionDecision.ASK) :
  PermissionState() {
  override fun toString(): String = decision.toString()

  override fun toSerializedString(): String = decision.id

  companion object {
    /**
     * Any string other than the approved or denied id, including unknown ones, yields STATE_ASK.
     */
    fun fromSerializedString(s: String): SimplePermissionState =
      if (s == PermissionDecision.APPROVED.id) {
        STATE_APPROVED
      } else if (s == PermissionDecision.DENIED.id) {
        STATE_DENIED
      } else {
        STATE_ASK
      }
  }
}
