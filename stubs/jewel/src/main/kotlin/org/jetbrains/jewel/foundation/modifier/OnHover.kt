// Stand-in for Jewel's onHover modifier: tells whether the pointer is over the element.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier =
  onPointerEvent(PointerEventType.Enter) { onHover(true) }.onPointerEvent(PointerEventType.Exit) { onHover(false) }
