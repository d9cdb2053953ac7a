// Stand-in for the host's com.android.tools.idea.common.model.NlModel: the model of a rendered layout file (its build
// target, configuration and XML). This host has no layout editor, so the model holds no components; it is named after
// the file whose preview it renders.
package com.android.tools.idea.common.model

import com.android.tools.configurations.Configuration
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.xml.XmlFileImpl
import com.intellij.psi.xml.XmlFile

class NlModel private constructor(val buildTarget: BuildTargetReference, val virtualFile: VirtualFile, val configuration: Configuration, val file: XmlFile) {
  val displaySettings = DisplaySettings(((virtualFile as? ComposeAdapterLightVirtualFile)?.originFile ?: virtualFile).name)

  class Builder(private val parentDisposable: Disposable, private val buildTarget: BuildTargetReference, private val file: VirtualFile,
                private val configuration: Configuration) {
    private var xmlProvider: (Project, VirtualFile) -> XmlFile = ::getDefaultFile

    fun withComponentRegistrar(registrar: NlComponentRegistrar): Builder = this

    fun withXmlProvider(provider: (Project, VirtualFile) -> XmlFile): Builder = apply { xmlProvider = provider }

    fun build(): NlModel = NlModel(buildTarget, file, configuration, xmlProvider(buildTarget.project, file))
  }

  companion object {
    /** The XML PSI of [file]. */
    @JvmStatic fun getDefaultFile(project: Project, file: VirtualFile): XmlFile = XmlFileImpl(file, project)
  }
}
