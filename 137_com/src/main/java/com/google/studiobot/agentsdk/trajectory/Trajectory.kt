package com.google.studiobot.agentsdk.trajectory

interface Trajectory {
    val id: String
    /**
     * Full ordered history; executionSteps and timelineSteps are filtered views of it.
     */
    val steps: List<Step>
    
    // Steps that are valid to be sent to the model
    val executionSteps: List<Step>
    
    // Steps that should be displayed on the UI
    val timelineSteps: List<Step>
    
    /**
     * Rollbacks the trajectory to the last InputStep.
     * Removes all steps after the last InputStep; the InputStep itself is kept.
     */
    fun rollback()
}
