// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.model.DataNode: one item of an imported model.
package com.intellij.openapi.externalSystem.model

class DataNode<T : Any>(val key: Key<T>, val data: T, val parent: DataNode<*>?)
