// Stand-in for the IDE's UI dump Region: a named box on the screen, in device pixels.
package com.android.tools.idea.ui.uidump

data class Region(val name: String, val x0: Int, val y0: Int, val x1: Int, val y1: Int)
