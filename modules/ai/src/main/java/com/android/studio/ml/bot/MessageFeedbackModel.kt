package com.android.studio.ml.bot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.SmlMetadata

/** The rating the user gives one answer (the thumbs under it), for the answer described by [metadata]. */
class MessageFeedbackModel private constructor(val metadata: SmlMetadata) {
  enum class Rating { Upvoted, Downvoted, NotSet }

  val rating: MutableState<Rating> = mutableStateOf(Rating.NotSet)

  companion object {
    fun createInstance(metadata: SmlMetadata) = MessageFeedbackModel(metadata)
  }
}
