// Stand-in for Jewel's Orientation (org.jetbrains.jewel.ui): a divider's or strip's direction.
package org.jetbrains.jewel.ui

enum class Orientation { Horizontal, Vertical }
