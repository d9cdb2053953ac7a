// Stand-in for the host's ComposePreviewElementInstance: one configuration of a preview, as the renderer hosts it; its
// id is the method's name (a plain @Preview has one instance).
package com.android.tools.preview

class ComposePreviewElementInstance(val methodFqn: String, val configuration: PreviewConfiguration = PreviewConfiguration()) {
  val instanceId: String get() = methodFqn

  fun toPreviewXml(): PreviewXmlBuilder = PreviewXmlBuilder(methodFqn)
}
