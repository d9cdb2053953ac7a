// Stand-in for the IntelliJ Platform's com.intellij.refactoring.ui.PackageNameReferenceEditorCombo: a combo box for a
// package name ([chooserTitle] would title the package chooser, which this host does not offer).
package com.intellij.refactoring.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.ReferenceEditorComboWithBrowseButton

class PackageNameReferenceEditorCombo(text: String, project: Project, recentsKey: String?, chooserTitle: String) :
  ReferenceEditorComboWithBrowseButton(text, project, recentsKey)
