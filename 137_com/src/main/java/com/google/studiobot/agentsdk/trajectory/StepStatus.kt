/*
 * Lifecycle states a trajectory step reports through its status property.
 */
package com.google.studiobot.agentsdk.trajectory

enum class StepStatus {
    PENDING,
    PREPARING,
    RUNNING,
    WAITING_FOR_USER,
    INTERRUPTED,
    DONE,
    INVALID
}
