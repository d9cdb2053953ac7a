// Stand-in for layoutlib's com.android.ide.common.rendering.api.ViewInfo: one view of a rendered layout, its bounds in
// its parent (dp here), its children, and what it was made from: the [cookie] (here the place in the source that
// made it) and its [accessibilityObject] (here its named arguments as they are written).
package com.android.ide.common.rendering.api

class ViewInfo(
  val className: String,
  val cookie: Any?,
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
  val children: List<ViewInfo> = emptyList(),
  val accessibilityObject: Any? = null,
)
