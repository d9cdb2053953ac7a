// Stand-in for the IntelliJ Platform's com.intellij.execution.BeforeRunTask: a step run before a run configuration.
package com.intellij.execution

abstract class BeforeRunTask<T : BeforeRunTask<T>>() {
  /** The key of the provider that made the task, when it names one. */
  var providerId: com.intellij.openapi.util.Key<T>? = null
    private set

  protected constructor(providerId: com.intellij.openapi.util.Key<T>) : this() {
    this.providerId = providerId
  }

  private var enabled = false

  override fun equals(other: Any?): Boolean =
    other != null && other.javaClass == javaClass && (other as BeforeRunTask<*>).providerId == providerId && other.enabled == enabled

  override fun hashCode(): Int = (providerId?.hashCode() ?: 0) * 31 + enabled.hashCode()

  fun isEnabled(): Boolean = enabled

  fun setEnabled(isEnabled: Boolean) {
    enabled = isEnabled
  }
}
