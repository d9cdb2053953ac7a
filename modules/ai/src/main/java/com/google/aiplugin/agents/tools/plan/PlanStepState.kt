package com.google.aiplugin.agents.tools.plan

/** Where a plan step stands. */
enum class PlanStepState { PLANNED, ONGOING, DONE, CANCELLED }
