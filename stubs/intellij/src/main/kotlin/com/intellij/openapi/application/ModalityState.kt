// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ModalityState: the host shows no modal progress,
// so every state is the one state of the event thread.
package com.intellij.openapi.application

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic fun current(): ModalityState = ANY

    @JvmStatic fun defaultModalityState(): ModalityState = ANY

    @JvmStatic fun nonModal(): ModalityState = ANY

    @JvmStatic fun any(): ModalityState = ANY

    @JvmStatic fun stateForComponent(component: java.awt.Component): ModalityState = ANY
  }
}
