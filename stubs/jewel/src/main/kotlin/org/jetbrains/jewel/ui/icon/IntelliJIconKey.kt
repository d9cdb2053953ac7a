// Stand-in for Jewel's IntelliJIconKey: an icon resource path (classic and new UI) with its class.
package org.jetbrains.jewel.ui.icon

class IntelliJIconKey(
  val oldUiPath: String,
  val newUiPath: String,
  override val iconClass: Class<*>,
) : IconKey {
  override fun path(isNewUi: Boolean): String = if (isNewUi) newUiPath else oldUiPath
  override fun equals(other: Any?) = other is IntelliJIconKey && other.oldUiPath == oldUiPath && other.newUiPath == newUiPath
  override fun hashCode() = oldUiPath.hashCode() * 31 + newUiPath.hashCode()
  override fun toString() = "IntelliJIconKey($newUiPath)"
}
