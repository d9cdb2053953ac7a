// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.javaDoc.JavadocDeclarationInspection: its setting of
// the extra Javadoc tags it accepts (comma-separated).
package com.intellij.codeInspection.javaDoc

import com.intellij.codeInspection.InspectionProfileEntry

class JavadocDeclarationInspection : InspectionProfileEntry() {
  @JvmField var ADDITIONAL_TAGS: String = ""

  fun registerAdditionalTag(tag: String) {
    ADDITIONAL_TAGS = if (ADDITIONAL_TAGS.isEmpty()) tag else "$ADDITIONAL_TAGS,$tag"
  }
}
