// Stand-in for the host's preview XML builder (com.android.tools.preview.PreviewXmlBuilder): the layout that hosts a
// preview's composable in the renderer.
package com.android.tools.preview

class PreviewXmlBuilder(private val composableFqn: String) {
  fun buildString(): String = "<ComposeViewAdapter composableName=\"$composableFqn\"/>"
}
