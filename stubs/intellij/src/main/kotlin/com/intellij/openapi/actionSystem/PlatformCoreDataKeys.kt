// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.PlatformCoreDataKeys: the core data keys.
package com.intellij.openapi.actionSystem

object PlatformCoreDataKeys {
  @JvmField val FILE_EDITOR: DataKey<com.intellij.openapi.fileEditor.FileEditor> = DataKey.create("fileEditor")
}
