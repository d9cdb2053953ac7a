// Stand-in for the IntelliJ Platform's com.intellij.util.containers.BidirectionalMultiMap: a many-to-many relation
// between keys and values, looked up from either side.
package com.intellij.util.containers

class BidirectionalMultiMap<K, V> {
  private val keyToValues = LinkedHashMap<K, LinkedHashSet<V>>()
  private val valueToKeys = LinkedHashMap<V, LinkedHashSet<K>>()

  fun put(key: K, value: V): Boolean =
    keyToValues.getOrPut(key) { LinkedHashSet() }.add(value).also { valueToKeys.getOrPut(value) { LinkedHashSet() }.add(key) }

  fun getValues(key: K): Set<V> = keyToValues[key].orEmpty()

  fun getKeys(value: V): Set<K> = valueToKeys[value].orEmpty()

  val keys: Set<K> get() = keyToValues.keys

  val values: Set<V> get() = valueToKeys.keys
}
