package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/** A reference to a tool (an API or data source) that the query asks the model to use. */
class ToolReference(name: String, description: String, override val icon: ReferenceIcon? = null) : QueryReference {
  override val category = QueryReference.Category.TOOLS
  override val shortName = name
  override val detailedName = description
  override val promptString = name
}
