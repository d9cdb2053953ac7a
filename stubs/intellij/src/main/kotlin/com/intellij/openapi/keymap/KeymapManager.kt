// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.KeymapManager: one active keymap.
package com.intellij.openapi.keymap

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class KeymapManager {
  val activeKeymap: Keymap = Keymap("Default")

  companion object {
    @JvmStatic fun getInstance(): KeymapManager = service()
  }
}
