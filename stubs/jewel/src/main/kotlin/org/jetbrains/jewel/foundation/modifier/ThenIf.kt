// Stand-in for Jewel's thenIf modifier: adds the modifiers only when the condition holds.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier

inline fun Modifier.thenIf(precondition: Boolean, action: Modifier.() -> Modifier): Modifier =
  if (precondition) action() else this
