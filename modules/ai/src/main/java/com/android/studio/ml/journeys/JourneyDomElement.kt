package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue

/** DOM binding of a journey file's root `<journey name="...">` tag, with its `<description>` and `<actions>` tags. */
interface JourneyDomElement : DomElement {
  val name: GenericAttributeValue<String>

  val description: DescriptionDomElement

  val actions: ActionsDomElement
}
