// Stand-in for Jewel's Stroke: where a border or outline is drawn relative to the shape's edge.
package org.jetbrains.jewel.foundation

object Stroke {
  enum class Alignment { Inside, Center, Outside }
}
