// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.LoadingState: a value being loaded.
package com.android.tools.idea.insights

sealed class LoadingState<out T> {
  object Loading : LoadingState<Nothing>()

  data class Ready<out T>(val value: T) : LoadingState<T>()

  open class Failure(open val message: String? = null, open val cause: Throwable? = null) : LoadingState<Nothing>()
}
