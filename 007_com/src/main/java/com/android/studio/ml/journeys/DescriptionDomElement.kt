/*
 * Binds one XML tag through IntelliJ DOM, exposing its text as a nullable string.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement

interface DescriptionDomElement : DomElement {
  var value: String?
}
