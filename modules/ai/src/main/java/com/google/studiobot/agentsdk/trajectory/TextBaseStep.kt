package com.google.studiobot.agentsdk.trajectory

/** A step that holds a text. */
interface TextBaseStep : Step {
  val text: String
}
