// Stand-in for the IDE's UiDump: a device's UI hierarchy (uiautomator's XML) and the boxes of its nodes that are not
// accessibility friendly (NAF), or the error that stopped the dump.
package com.android.tools.idea.ui.uidump

class UiDump(val xml: String, val nafRegions: List<Region>, val error: String) {
  fun hasError(): Boolean = error.isNotEmpty()
}
