package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/** A reference to context that the user's organisation provides, known by its [id]. */
class RemoteContextReference(
  val id: String,
  val displayName: String,
  override val detailedName: String,
  override val icon: ReferenceIcon?,
  val metadata: Map<String, String> = emptyMap(),
) : QueryReference {
  override val category = QueryReference.Category.REMOTE_CONTEXT
  override val shortName = displayName
  override val promptString = displayName
}
