// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.SimplePersistentStateComponent.
package com.intellij.openapi.components

/** A persistent component whose state is a [BaseState], replaced as a whole by [loadState]. */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var current: T = initialState

  final override fun getState(): T = current

  override fun loadState(state: T) {
    current = state
  }
}
