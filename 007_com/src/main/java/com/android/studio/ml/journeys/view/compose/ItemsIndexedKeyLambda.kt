package com.android.studio.ml.journeys.view.compose

/**
 * Lazy list key function: passes the index and its item to key.
 */
class ItemsIndexedKeyLambda(private val key: (Int, Any) -> Any, private val items: List<Any>) :
  (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
