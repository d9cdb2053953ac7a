// Stand-in for the host's ComposePreviewElementInstance: one configuration of a preview, as the renderer hosts it; its
// id is the method's name (a plain @Preview has one instance). [T] is how the host points at the preview's source,
// which this stand-in does not keep.
package com.android.tools.preview

class ComposePreviewElementInstance<T>(val methodFqn: String, val configuration: PreviewConfiguration = PreviewConfiguration()) {
  val instanceId: String get() = methodFqn

  fun toPreviewXml(): PreviewXmlBuilder = PreviewXmlBuilder(methodFqn)
}
