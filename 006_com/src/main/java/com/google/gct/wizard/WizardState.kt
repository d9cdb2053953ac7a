/*
 * Keeps one element per WizardStateElement class in a Compose state map, so composables reading it
 * recompose on changes.
 */
package com.google.gct.wizard

import androidx.compose.runtime.mutableStateMapOf

class WizardState {
  private val state = mutableStateMapOf<Class<out WizardStateElement>, WizardStateElement>()

  val allCurrentStateElements
    get() = state.toMap().values.toList()

  fun <T : WizardStateElement> getOrCreateState(key: Class<T>, defaultState: () -> T): T =
    state.computeIfAbsent(key) { defaultState() } as T

  inline fun <reified T : WizardStateElement> getOrCreateState(noinline defaultState: () -> T): T =
    getOrCreateState(T::class.java, defaultState)
}
