// Stand-in for the IntelliJ Platform's com.intellij.util.containers.MultiMap: a key to a collection of values.
package com.intellij.util.containers

open class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { mutableListOf() } += value
  }

  operator fun get(key: K): Collection<V> = map[key].orEmpty()

  fun keySet(): Set<K> = map.keys

  fun keys(): Set<K> = map.keys

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries

  fun values(): Collection<V> = map.values.flatten()

  fun isEmpty(): Boolean = map.isEmpty()
}
