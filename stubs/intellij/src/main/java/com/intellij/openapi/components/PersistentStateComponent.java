// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.PersistentStateComponent (Java, so that Kotlin callers read getState() as `state`).
package com.intellij.openapi.components;

/** A component whose state the application keeps (see {@link State}): {@link #getState} to save, {@link #loadState} to restore. */
public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
