package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/** A reference to a terminal's output, sent as [promptString]. */
class TerminalReference(
  override val shortName: String,
  override val promptString: String,
  override val icon: ReferenceIcon? = null,
) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.TOOLS

  override val detailedName: String
    get() = shortName
}
