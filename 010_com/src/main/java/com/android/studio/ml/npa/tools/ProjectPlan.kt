/*
 * Mutable serializable record of a project's description, brief and plan steps.
 */
package com.android.studio.ml.npa.tools

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPlan(
    var projectDescription: String,
    var projectBrief: String,
    var steps: List<PlanStep>
)
