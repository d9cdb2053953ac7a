/*
 * Binds one XML tag through IntelliJ DOM, exposing its text as a string.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement

interface ActionDomElement : DomElement {
  var value: String
}
