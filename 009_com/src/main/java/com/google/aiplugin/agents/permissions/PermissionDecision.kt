package com.google.aiplugin.agents.permissions

/**
 * What the permission rules say about a request: approved, denied, or ask the user. [APPROVED],
 * [DENIED] and [ASK] are the plain decisions; an [Approved] or [Denied] may also carry the reason
 * a rule gave. Decisions of one kind are equal whatever they carry, so they compare with the plain
 * ones. [id] is the form a stored state keeps.
 */
sealed class PermissionDecision(val id: String) {
  open class Approved(val rationale: String? = null, val details: Set<Any> = emptySet()) : PermissionDecision("approved")

  open class Denied(val rationale: String? = null) : PermissionDecision("denied")

  object ASK : PermissionDecision("ask")

  object APPROVED : Approved()

  object DENIED : Denied()

  override fun equals(other: Any?): Boolean = other is PermissionDecision && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = id
}
