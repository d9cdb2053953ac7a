// Stand-in for the IntelliJ Platform's com.intellij.util.messages.Topic.
package com.intellij.util.messages

/** A channel of the message bus: its subscribers implement [listenerClass]. */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString() = "Topic($displayName)"

  /** Marks a topic whose listeners are project-level. */
  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class ProjectLevel

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}
