/*
 * Holds per-permission states in a map layered over an optional parent, and turns permission
 * requests into APPROVED, DENIED or ASK decisions. A lookup checks the local map first, then walks
 * up the parent chain, then falls back to the permission's default state. getDecision recurses
 * through composite requests. For a single request, it asks each associated permission to match
 * the request against that permission's resolved state. getMissing builds on getDecision to return
 * only the part of a request that is not yet approved, and loading and saving go through the
 * PermissionPersistence singleton.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project

open class PermissionSettings(
  val idToState: MutableMap<String, PermissionState> = mutableMapOf(),
  val parent: PermissionSettings? = null) {

  open val saveTarget: PermissionSettings = this

  fun get(permissionId: String): PermissionState? {
    // This lookup is recursive: a miss here walks the whole parent chain, so a local entry shadows
    // any ancestor's entry.
    return idToState[permissionId] ?: parent?.get(permissionId)
  }

  fun get(permission: Permission): PermissionState? {
    return idToState[permission.id] ?: parent?.get(permission.id)
  }

  open fun set(permissionId: String, state: PermissionState?) {
    if (state == null) {
      idToState.remove(permissionId)
    } else {
      idToState[permissionId] = state
    }
  }

  open fun set(permission: Permission, state: PermissionState?) {
    // Storing a state equal to the default is treated like clearing it, so the map keeps only
    // overrides.
    if (state == null || state == permission.defaultState) idToState.remove(permission.id)
    else idToState[permission.id] = state
  }

  fun getDecision(context: ToolContext, request: PermissionRequest): PermissionDecision {
    return if (request is CompositePermissionRequest) {
      // An all-of request is approved only when every child is approved, and an empty list of
      // children also yields APPROVED.
      if (request.allOf) {
        // The first request that is not approved decides the outcome.
        for (r in request.requests) {
          val rd = getDecision(context, r)
          if (rd == PermissionDecision.DENIED || rd == PermissionDecision.ASK) return rd
        }
        PermissionDecision.APPROVED
      } else {
        // For an any-of request, a DENIED child ends the loop at once. Otherwise one APPROVED
        // child is enough, so [ASK, APPROVED] gives APPROVED, and an empty list stays ASK.
        var d: PermissionDecision = PermissionDecision.ASK
        for (r in request.requests) {
          val rd = getDecision(context, r)
          if (rd == PermissionDecision.APPROVED) d = rd
          else if (rd == PermissionDecision.DENIED) return rd
        }
        d
      }
    } else {
      for (p in request.associatedPermissions(context)) {
        val state = getPermissionState(p)
        val decision = p.match(context, request, state)
        // A null result means the permission does not apply, and ASK also lets later permissions
        // decide, so the first firm answer wins.
        if (decision != null && decision != PermissionDecision.ASK) return decision
      }
      return PermissionDecision.ASK
    }
  }

  /**
   * Return a PermissionRequest that has to be confirmed for the input request to be approved, or
   * null if the input request is already approved.
   */
  fun getMissing(context: ToolContext, request: PermissionRequest): PermissionRequest? {
    if (getDecision(context, request) == PermissionDecision.APPROVED) return null
    return if (request is CompositePermissionRequest) {
      val missing = request.requests.filter { getDecision(context, it) != PermissionDecision.APPROVED }
      // A single unapproved child is returned on its own; otherwise the unapproved children are
      // regrouped using the same allOf mode.
      if (missing.size == 1) missing[0]
      else {
        if (request.allOf)
          requestAllOf(*missing.toTypedArray())
        else
          requestAnyOf(*missing.toTypedArray())
      }
    } else request
  }

  override fun hashCode(): Int = idToState.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PermissionSettings) return false
    return idToState == other.idToState && parent == other.parent
  }

  fun getPermissionState(permission: Permission): PermissionState {
      return get(permission.id) ?: permission.defaultState
  }

  override fun toString(): String {
    return idToState.toString()
  }

  fun store() {
    PermissionPersistence.getInstance().storePermissionSettings(this)
  }

  companion object {
    fun getPermissionSettings(project: Project? = null): PermissionSettings  {
      return PermissionPersistence.getInstance().loadPermissionSettings()
    }
  }
}
