package com.android.studio.ml

import com.intellij.openapi.util.UserDataHolderBase

/**
 * The outcome of a transform: the files it changes, for [originalRequest] as shown to the user by [displayQuery].
 * A service keeps what it needs to refine or regenerate the result as user data on it.
 */
class TransformResult(
  val originalRequest: TransformRequest,
  val displayQuery: String,
  val modifiedFiles: List<ModifiedFile>,
  val regenerationCount: Int = 0,
  val metadata: Map<String, Any?> = emptyMap(),
) : UserDataHolderBase()
