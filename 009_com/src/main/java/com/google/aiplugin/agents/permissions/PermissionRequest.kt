package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Something an agent asks leave to do. [associatedPermissions] are the permissions whose states
 * decide it; [getApprovalOptions] is what the user is shown when they don't. A request written
 * against the checker's [PermissionChecker.Context] overrides those forms.
 */
abstract class PermissionRequest {
  abstract fun displayName(): String

  open fun associatedPermissions(context: ToolContext): List<Permission> =
    associatedPermissions(PermissionChecker.Context(context.project, context.permissions))

  open fun associatedPermissions(context: PermissionChecker.Context): List<Permission> = emptyList()

  open fun getApprovalOptions(context: ToolContext): ApprovalOptions =
    getApprovalOptions(PermissionChecker.Context(context.project, context.permissions))

  open fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions =
    throw UnsupportedOperationException("${javaClass.simpleName} has no approval options")

  /** Why the user is asked although related permissions are set, or null. */
  open fun createRequestRationale(context: ToolContext): String? =
    createRequestRationale(PermissionChecker.Context(context.project, context.permissions))

  open fun createRequestRationale(context: PermissionChecker.Context): String? = null

  fun appendRationale(builder: StringBuilder, context: ToolContext) {
    createRequestRationale(context)?.let { builder.append("\n\n").append(it).append('\n') }
  }

  @JvmName("appendRationaleTo")
  protected fun StringBuilder.appendRationale(context: ToolContext) = appendRationale(this, context)

  @JvmName("appendCheckerRationaleTo")
  protected fun StringBuilder.appendRationale(context: PermissionChecker.Context) {
    createRequestRationale(context)?.let { append("\n\n").append(it).append('\n') }
  }

  /** One choice offered to the user; [decision] applies it (storing a state where it says so). */
  class ApprovalOption(
    text: String,
    val hint: String = "",
    val persistent: Boolean = false,
    val default: Boolean = false,
    val decision: (ApprovalOption) -> PermissionDecision,
  ) {
    val label: String = text
    val enabled = MutableStateFlow(true)
  }

  /**
   * The question shown for [request]: its [heading] and [options]; [detailsOpener] opens a link of
   * the heading.
   */
  class ApprovalOptions(
    val project: Project,
    val request: PermissionRequest,
    val permission: Permission,
    permissions: PermissionChecker,
    val icon: ToolIcon,
    message: String,
    openConfiguration: ((String) -> Unit)? = null,
    val options: List<ApprovalOption>,
  ) {
    val checker: PermissionChecker = permissions
    val heading: String = message
    val detailsOpener: ((String) -> Unit)? = openConfiguration

    constructor(
      project: Project,
      request: PermissionRequest,
      permission: Permission,
      checker: PermissionChecker,
      icon: ToolIcon,
      description: String,
      options: List<ApprovalOption>,
    ) : this(project, request, permission, checker, icon, description, null, options)
  }
}

/** A request made of several: all of them ([allOf]) or any one must be approved. */
class CompositePermissionRequest(val allOf: Boolean, val requests: List<PermissionRequest>) : PermissionRequest() {
  override fun displayName(): String = requests.joinToString(if (allOf) " and " else " or ") { it.displayName() }

  override fun associatedPermissions(context: ToolContext): List<Permission> =
    requests.flatMap { it.associatedPermissions(context) }.distinct()

  override fun getApprovalOptions(context: ToolContext): ApprovalOptions = requests.first().getApprovalOptions(context)
}

fun requestAllOf(vararg requests: PermissionRequest): PermissionRequest = CompositePermissionRequest(true, requests.toList())

fun requestAnyOf(vararg requests: PermissionRequest): PermissionRequest = CompositePermissionRequest(false, requests.toList())
