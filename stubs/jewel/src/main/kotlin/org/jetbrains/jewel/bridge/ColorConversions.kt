// Stand-in for the Jewel bridge's colour conversions from AWT to Compose.
package org.jetbrains.jewel.bridge

import androidx.compose.ui.graphics.Color

fun java.awt.Color.toComposeColor(): Color = Color(red, green, blue, alpha)

fun java.awt.Color?.toComposeColorOrUnspecified(): Color = this?.toComposeColor() ?: Color.Unspecified
