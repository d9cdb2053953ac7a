// Stand-in for the host's NlDesignSurface: the design surface that shows the Compose previews of one file. Here it
// only names that file; its previews render through LayoutlibSceneManager.
package com.android.tools.idea.uibuilder.surface

import com.intellij.psi.PsiFile

class NlDesignSurface(val file: PsiFile)
