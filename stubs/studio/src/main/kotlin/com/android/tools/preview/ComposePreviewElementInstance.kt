// Stand-in for the host's ComposePreviewElementInstance: one configuration of a preview, as the renderer hosts it.
package com.android.tools.preview

class ComposePreviewElementInstance(val methodFqn: String) {
  fun toPreviewXml(): PreviewXmlBuilder = PreviewXmlBuilder(methodFqn)
}
