package com.google.studiobot.agentsdk.trajectory

/** A step that brings input into the trajectory; an [ephemeral] one is removed once the run ends. */
interface InputStep : Step {
  val ephemeral: Boolean get() = false
}
