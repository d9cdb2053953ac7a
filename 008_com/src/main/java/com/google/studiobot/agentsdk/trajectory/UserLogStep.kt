/*
 * Declares a text step that also carries a severity.
 */
package com.google.studiobot.agentsdk.trajectory

interface UserLogStep : TextBaseStep {
  val severity: Severity
}
