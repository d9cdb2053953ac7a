// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.PlatformDataKeys: the platform's data keys.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider

object PlatformDataKeys {
  @JvmField val COPY_PROVIDER: DataKey<CopyProvider> = DataKey.create("copyProvider")

  @JvmField val CONTEXT_COMPONENT: DataKey<java.awt.Component> = DataKey.create("contextComponent")
}
