package com.google.aiplugin.agents.tools.plan

/** A step of a plan as the chat shows it. */
data class PlanStep(val id: String, val description: String, val status: PlanStepState, val title: String = description)
