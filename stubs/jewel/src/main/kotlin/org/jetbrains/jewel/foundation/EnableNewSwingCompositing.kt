// Stand-in for Jewel's enableNewSwingCompositing(): asks Compose to draw its Swing panels off-screen
// and composite them with the rest of the window.
package org.jetbrains.jewel.foundation

fun enableNewSwingCompositing() {
  System.setProperty("compose.swing.render.on.graphics", "true")
}
