/*
 * System step whose text is kept out of timelineSteps, since isShownInTimeline returns false.
 */
package com.google.studiobot.agentsdk.trajectory

class SystemStepImpl(
    override val text: String,
) : BaseStep(), InputStep, SystemStep {

    override val type: StepType = StepType.SYSTEM
    override fun toString(): String = "SystemStep($text)"
    override val isShownInTimeline: Boolean get() = false
}
