package com.android.studio.ml.npa.tools

import kotlinx.serialization.Serializable

/**
 * Serializable so plans can be encoded and decoded with kotlinx.serialization.
 */
@Serializable
data class ProjectPlan(
    val projectDescription: String,
    val steps: List<PlanStep>
)
