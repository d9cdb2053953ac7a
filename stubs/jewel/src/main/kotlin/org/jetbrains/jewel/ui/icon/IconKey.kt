// Stand-in for Jewel's IconKey (org.jetbrains.jewel.ui.icon): names an icon resource and the class whose
// class loader holds it.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val iconClass: Class<*>
  fun path(isNewUi: Boolean = true): String
}
