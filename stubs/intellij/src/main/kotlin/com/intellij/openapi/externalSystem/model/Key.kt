// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.model.Key: the type of a data node's data.
package com.intellij.openapi.externalSystem.model

data class Key<T>(val dataType: String, val processingWeight: Int) {
  companion object {
    @JvmStatic
    fun <T> create(dataClass: Class<T>, processingWeight: Int): Key<T> = Key(dataClass.name, processingWeight)
  }
}
