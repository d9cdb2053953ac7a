/*
 * Keeps a trajectory's ordered step list behind a lock, starting from initialSteps. Adding,
 * replacing and cleaning up steps change the list under that lock and then call notifyStepChanged
 * outside it. Adds and cleanups also send events through eventDispatcher. snapshot turns each step
 * into its published form under the same lock, reads destructiveModificationCount with it, and
 * builds an ImmutableTrajectory. Finalizing a tool call puts the step's immutable snapshot in its
 * place.
 */
package com.google.studiobot.agentsdk.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/** Base [MutableTrajectory] containing the core business logic to manipulate steps. */
abstract class TrajectoryImpl(
  override val id: String,
  private val snapshotter: ToolCallPayloadSnapshotter = ToolCallPayloadSnapshotter(emptyList()),
  protected val clock: Clock = Clock.System,
  initialLastModificationTime: Long = clock.now().toEpochMilliseconds(),
  initialSteps: List<Step> = emptyList(),
  private val debugMode: Boolean = StudioBotFlags.getInstance().isTimelineInDebugMode,
  private val dataHolder: MutableTrajectoryDataHolder = TrajectoryDataHolderBase()
) : MutableTrajectory, MutableTrajectoryDataHolder by dataHolder {

  /**
   * newStepId takes ids from here with getAndIncrement, so they run step_0, step_1, and so on, and
   * ids from initialSteps are not counted.
   */
  internal val nextIdCounter = AtomicInteger(0)
  /**
   * Set to a no-op by default, so events are dropped until a dispatcher is assigned.
   */
  internal var eventDispatcher: (ConversationEvent) -> Unit = { _ ->  }

  /**
   * Used as the lock for every read and write of the list; initialSteps are copied in, so later
   * changes leave the caller's list alone.
   */
  protected val currentSteps = mutableListOf<Step>().apply { addAll(initialSteps) }

  /**
   * In this class only cleanUpEphemeralSteps raises it, and snapshot reads it under the same lock.
   */
  protected var destructiveModificationCount = 0

  /**
   * snapshot reports this value's time as lastModificationTime.
   */
  protected val _lastAction = MutableStateFlow(TrajectoryAction(initialLastModificationTime, null))

  /** The [lastAction] metadata of this trajectory. */
  val lastAction: StateFlow<TrajectoryAction> get() = _lastAction.asStateFlow()

  /**
   * Returns a copy made under the lock, so callers can iterate while other threads keep writing.
   */
  override val steps: List<Step> get() = synchronized(currentSteps) { currentSteps.toList() }

  override fun addStep(step: Step) {
    synchronized(currentSteps) {
      currentSteps.add(step)
    }
    // Listeners run after the lock is released, not while it is held.
    notifyStepChanged()
    eventDispatcher(ConversationEvent.StepAdded(id, step))
  }

  override fun addSteps(steps: List<Step>) {
    // An empty list returns here, so no notification is sent.
    if (steps.isEmpty()) return
    synchronized(currentSteps) {
      currentSteps.addAll(steps)
    }
    notifyStepChanged()
    steps.forEach { eventDispatcher(ConversationEvent.StepAdded(id, it)) }
  }

  /** Removes ephemeral input steps from the trajectory. */
  fun cleanUpEphemeralSteps() {
    val modified = synchronized(currentSteps) {
      // removeAll returns true if any step matched, so the count rises by one per call, not per
      // removed step.
      currentSteps.removeAll { it is InputStep && it.ephemeral }.also { if (it) destructiveModificationCount++ }
    }
    if (modified) {
      notifyStepChanged()
      eventDispatcher(ConversationEvent.TrajectoryModified(id))
    }
  }

  override fun replaceStep(currentStep: Step, newStep: Step) {
    // This check uses identity, while indexOf below uses equals.
    if (newStep === currentStep) return
    synchronized(currentSteps) {
      val index = currentSteps.indexOf(currentStep)
      // An unknown step is ignored and no notification is sent.
      if (index == -1) return
      currentSteps.set(index, newStep)
    }
    notifyStepChanged()
  }

  override fun newStepId(): String = "step_${nextIdCounter.getAndIncrement()}"

  override fun finalizeToolCallInTrajectory(step: MutableToolCallStep): ImmutableToolCallStep {
    // If the step is no longer in the list, replaceStep does nothing, but the snapshot is still
    // returned.
    val finalImmutableStep = step.snapshot(true, snapshotter)
    replaceStep(step, finalImmutableStep)
    return finalImmutableStep
  }

  abstract override fun notifyStepChanged()

  private fun logDuplicatedIdsError(persistableSteps: List<PersistableStep>) {
    val stepsById = persistableSteps.groupBy { it.id }
    // For ids a, b, a, only a is kept, and the map is sorted by id to give a stable message.
    val duplicates = stepsById.filterValues { it.size > 1 }.toSortedMap()
    val duplicateStepsDescription = duplicates.entries.joinToString { (stepId, steps) ->
      "$stepId: ${steps.joinToString { it.javaClass.simpleName }}"
    }
    Logger.getInstance(TrajectoryImpl::class.java).error("In trajectory $id, multiple steps share the same id: $duplicateStepsDescription")
  }

  override fun snapshot(): ImmutableTrajectory {
    val (persistableSteps, modificationCount) = synchronized(currentSteps) {
      // Conversion and counter are taken together so they match the same state.
      currentSteps.map { it.toPublishedStep(snapshotter) }.toList() to destructiveModificationCount
    }
    // For ids s1, s2, s1 there are 2 distinct ids against 3 steps, so an error is logged and the
    // snapshot has no steps.
    val distinctPersistableSteps = if (persistableSteps.map { it.id }.distinct().size != persistableSteps.size) {
      logDuplicatedIdsError(persistableSteps)
      emptyList()
    } else {
      persistableSteps
    }

    return ImmutableTrajectory(
      id = id,
      steps = distinctPersistableSteps,
      lastModificationTime = _lastAction.value.time,
      debugMode = debugMode,
      data = captureData(),
      destructiveModificationCount = modificationCount,
    )
  }
}
