package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/** Plain query text that is inserted as it is, as prompt library text is. */
class RawQueryReference(text: String) : QueryReference {
  override val category = QueryReference.Category.PROMPT_LIBRARY
  override val shortName = text
  override val detailedName = text
  override val promptString = text
  override val icon: ReferenceIcon? = null
}
