package com.android.tools.asfp.projectSystem.preview

/**
 * LRU tracking of recently active modules
 */
class ActiveModulesMap : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
  /**
   * With access ordering, the least recently used entry is evicted beyond 16.
   */
  override fun removeEldestEntry(eldest: Map.Entry<String, Boolean>): Boolean = size > 16
}
