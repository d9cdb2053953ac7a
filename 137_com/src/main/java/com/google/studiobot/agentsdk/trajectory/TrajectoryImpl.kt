/*
 * Holds a trajectory's steps in a Compose snapshot state list, and executionSteps and
 * timelineSteps re-filter that list on every read.
 */
package com.google.studiobot.agentsdk.trajectory

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot

class TrajectoryImpl(override val id: String) : Trajectory {

    private val _steps = mutableStateListOf<Step>()
    override val steps: List<Step> get() = _steps
    
    override val executionSteps: List<Step>
        get() = _steps.filter { it.isSentToModel }

    override val timelineSteps: List<Step>
        get() = _steps.filter { it.isShownInTimeline }

    fun addStep(step: Step) {
        _steps.add(step)
    }

    fun addSteps(steps: List<Step>) {
        this._steps.addAll(steps)
    }

    fun cleanUpEphemeralSteps() {
        Snapshot.withMutableSnapshot {
            // Removes only ephemeral input steps and keeps all other steps in their order.
            _steps.removeIf { it is InputStep && it.ephemeral }
        }
    }

    override fun rollback() {
        // One mutable snapshot applies all removals together, and if no InputStep is present the
        // loop empties the list.
        Snapshot.withMutableSnapshot {
            // Remove steps from the end until the last one is an InputStep (kept)
            while (_steps.isNotEmpty() && _steps.last() !is InputStep) {
                _steps.removeLast()
            }
        }
    }
}
