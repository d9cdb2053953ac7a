/*
 * Holds the per-invocation state that an agent's tools work with: the project, model, configs,
 * session storage, document tracker, event dispatcher and a stop flag. Tools call queryModel for
 * one-off model queries and requestUserInput to suspend on a user gate while the step's blocked
 * time is measured. isPermissionApproved consults the permission checker first and, only on Ask,
 * routes the choice through requestUserInput; decisions are appended to the step's payload, and
 * rejections set the step's error response. Sub-agent contexts are copies with their own
 * trajectory id, document tracker and session storage.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.UserRequestHandler
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import kotlinx.datetime.Clock

/**
 * As a data class, equality and copy cover only the constructor parameters, so the stop flag
 * declared in the body is neither compared nor carried into copies.
 */
internal data class InvocationContextImpl(
  override val project: Project,
  override val trajectoryId: String,
  override val isSubAgent: Boolean = false,
  override val permissionChecker: PermissionChecker = PermissionChecker(project),
  override val model: ModelApi,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(),
  override val rootSessionStorage: SessionStorage,
  override val sessionStorage: SessionStorage,
  override val eventDispatcher: (ConversationEvent) -> Unit,
  val agentEnvironment: AgentEnvironment,
  val userRequestHandler: UserRequestHandler,
  val currentTrajectory: TrajectoryImpl? = null,
  val clock: Clock = Clock.System,
) : InvocationContext {
  /**
   * Read through the model on every access rather than stored, so it reflects the model's current
   * config.
   */
  override val modelConfig: ModelConfig
    get() = model.config

  /**
   * Starts false, is set only by stopAgent and is never cleared here; a copy made by
   * makeSubAgentContext starts false again.
   */
  private var isAgentStopped: Boolean = false

  override fun stopAgent() {
    isAgentStopped = true
  }

  override fun isAgentStopped(): Boolean = isAgentStopped

  /**
   * The copy keeps rootSessionStorage, so a sub-agent still reaches the root session, while its
   * own storage is derived from the parent's; that cast throws ClassCastException unless
   * sessionStorage is a DefaultSessionStorage.
   */
  override fun makeSubAgentContext(trajectoryId: String): InvocationContext {
    // A fresh tracker with no initial checksums, so the sub-agent does not share the parent's
    // document state.
    val newDocTracker =
      AgentDocumentTrackerImpl()

    return this.copy(
      trajectoryId = trajectoryId,
      isSubAgent = true,
      documentTracker = newDocTracker,
      sessionStorage =
        (sessionStorage as DefaultSessionStorage).getSessionStorageForSubAgent(trajectoryId),
    )
  }

  override suspend fun queryModel(
    request: String,
    systemPrompt: String?,
    enableWebSearch: Boolean,
  ): String {
    // A new handler is built per call, and the web-search flag is applied to a copy, leaving this
    // context's generationConfig unchanged.
    val handler = SimpleModelHandler(
      model,
      runConfig,
      generationConfig.copy(enableWebSearch = enableWebSearch)
    )
    return handler.queryModel(request, systemPrompt)
  }

  override suspend fun <ResultT : Any> requestUserInput(
    step: MutableToolCallStep,
    request: UserRequest<ResultT>,
  ): ResultT {
    // The status is set before the request is registered, so the handler already sees the step as
    // waiting.
    step.status = StepStatus.WAITING_FOR_USER
    val gate = userRequestHandler.addNewRequest(step, request)
    val startTime = clock.now().toEpochMilliseconds()
    val result = gate.await()
    // Adds rather than assigns, so repeated waits accumulate: waits of 1200 ms and 300 ms leave
    // 1500. If await throws, nothing is added.
    step.blockedDurationMs += clock.now().toEpochMilliseconds() - startTime
    return result
  }

  override suspend fun isPermissionApproved(
    step: MutableToolCallStep,
    request: PermissionRequest,
  ): Boolean {
    // Each call appends one result, so the payload keeps a record of every decision made for this
    // step; a payload that is missing or of another type makes it throw.
    fun setDecision(decision: PermissionDecision) {
      step.updatePayload { payload ->
        if (payload !is PayloadWithPermission) {
          throw RuntimeException("Payload must exist and be of type PayloadWithPermission")
        }
        payload.permissions.add(PermissionRequestResult(decision))
      }
    }
    val context = PermissionChecker.Context(project, permissionChecker)

    if (request !is AbstractPermissionRequest) {
      throw RuntimeException("Received PermissionRequest that is not AbstractPermissionRequest")
    }
    // The stored decision is read inside a read action, and so is the lookup of missing approvals
    // below.
    val preRecordedDecision =
      readAction { permissionChecker.getDecision(context, request) }

    // Approved, Denied and LockedByAdministrator all return from the method directly; only Ask
    // with missing approvals yields the pair used below.
    val (userDecision, approvalOptions) =
      when (preRecordedDecision) {
        is PermissionDecision.Approved -> {
          // Do not show the dialog.
          setDecision(preRecordedDecision)
          return true
        }
        is PermissionDecision.Denied -> {
          setDecision(preRecordedDecision)
          val permissionName = getPermissionName(request, context)
          // A rationale of "policy" gives "automatically rejected: policy"; a null rationale gives
          // "automatically rejected due to user preferences".
          val rationale =
            if (preRecordedDecision.rationale != null) ": ${preRecordedDecision.rationale}"
            else " due to user preferences"
          step.response =
            Response.error(
              "Action '$permissionName' was automatically rejected$rationale",
              ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
            )
          return false
        }
        is PermissionDecision.Ask -> {
          val options = readAction { permissionChecker.getMissingApprovals(context, request) }
          // With nothing left to approve, the request passes and no decision is recorded in the
          // payload.
          if (options.isNullOrEmpty()) {
            return true
          } else {
            val payloadRequest =
              PermissionRequestPayload(options, permissionChecker, request, project)
            // Goes through requestUserInput, so the time spent waiting on the dialog is added to
            // blockedDurationMs.
            val decision = requestUserInput(step, payloadRequest)
            decision to options
          }
        }
        is PermissionDecision.LockedByAdministrator -> {
          setDecision(preRecordedDecision)
          val permissionName = getPermissionName(request, context)
          step.response =
            Response.error(
              "Action '$permissionName' was rejected because it is locked by an administrator",
              ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
            )
          return false
        }
      }
    // Store the decision the user made.
    setDecision(userDecision)

    // The name comes from the first option's permission and falls back to the request's own name;
    // the cast requires the options to be ApprovalOptionsImpl.
    val actualPermission =
      (approvalOptions.first() as AbstractPermissionRequest.ApprovalOptionsImpl).permission
    val permissionName =
      actualPermission?.displayName
        ?: request.displayName()

    return when (userDecision) {
      is PermissionDecision.Approved -> {
        // Success, return
        true
      }
      is PermissionDecision.Denied -> {
        step.response =
          Response.error(
            "Action '$permissionName' was rejected by the user",
            ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
          )
        false
      }
      is PermissionDecision.Ask -> {
        // The user selection is not expected to yield Ask.
        throw RuntimeException("Should not get PermissionDecision.Ask from the user selection")
      }
      is PermissionDecision.LockedByAdministrator -> {
        step.response =
          Response.error(
            "Action '$permissionName' was rejected because it is locked by an administrator",
            ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
          )
        false
      }
    }
  }

  /**
   * Looks the approval options up again under a read action to find the permission's display name,
   * falling back to the request's name.
   */
  private suspend fun getPermissionName(
    request: AbstractPermissionRequest,
    context: PermissionChecker.Context,
  ) =
    (readAction { request.getApprovalOptions(context) }
        as AbstractPermissionRequest.ApprovalOptionsImpl)
      .permission
      ?.displayName ?: request.displayName()

  companion object {
    // Builds a root context: isSubAgent is false, and the same storage object serves as both root
    // and current session storage. initialChecksums only seeds the default tracker and is ignored
    // when a documentTracker is passed.
    fun create(
      project: Project,
      trajectoryId: String,
      model: ModelApi,
      permissionChecker: PermissionChecker = PermissionChecker(project),
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      initialChecksums: Map<String, Long> = emptyMap(),
      sessionStorage: SessionStorage = DefaultSessionStorage(project, trajectoryId),
      documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(initialChecksums),
      eventDispatcher: (ConversationEvent) -> Unit = {},
      agentEnvironment: AgentEnvironment,
      userRequestHandler: UserRequestHandler,
      currentTrajectory: TrajectoryImpl? = null,
      clock: Clock = Clock.System,
    ): InvocationContext {
      return InvocationContextImpl(
        project,
        trajectoryId,
        isSubAgent = false,
        permissionChecker,
        model,
        runConfig,
        generationConfig,
        documentTracker,
        sessionStorage,
        sessionStorage,
        eventDispatcher,
        agentEnvironment,
        userRequestHandler,
        currentTrajectory,
        clock,
      )
    }
  }
}
