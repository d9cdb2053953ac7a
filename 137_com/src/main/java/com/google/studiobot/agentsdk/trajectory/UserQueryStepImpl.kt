package com.google.studiobot.agentsdk.trajectory

/**
 * An InputStep, so rollback trims back to the latest query and keeps it.
 */
class UserQueryStepImpl(
    override val text: String,
) : CompressibleStep(), InputStep, UserQueryStep {
    override val type: StepType = StepType.USER_QUERY
    override fun toString(): String = "UserQueryStep($text)"
}
