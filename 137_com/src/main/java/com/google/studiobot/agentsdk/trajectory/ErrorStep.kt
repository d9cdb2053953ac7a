package com.google.studiobot.agentsdk.trajectory

/**
 * Represents an error that occurred during the execution of the trajectory.
 *
 * An [ErrorStep] is added to the trajectory to record that an error has occurred. This step is
 * shown to the user, but not sent to the model in subsequent turns.
 */
interface ErrorStep : TextBaseStep
