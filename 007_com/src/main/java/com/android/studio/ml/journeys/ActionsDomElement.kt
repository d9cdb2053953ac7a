/*
 * Binds a tag whose ordered action sub-tags can be read, appended, or inserted at an index.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.SubTagList

interface ActionsDomElement : DomElement {

  @get:SubTagList("action") val items: List<ActionDomElement>

  fun addAction(index: Int): ActionDomElement

  fun addAction(): ActionDomElement
}
