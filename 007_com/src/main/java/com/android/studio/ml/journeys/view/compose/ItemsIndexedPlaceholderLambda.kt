package com.android.studio.ml.journeys.view.compose

// Content type lookup for indexed items; every item has a null content type.
class ItemsIndexedPlaceholderLambda(private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // An out-of-range index still throws here, though the item is discarded.
    items[index]
    return null
  }
}
