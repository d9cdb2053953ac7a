// Stand-in for the IntelliJ Platform's XML file PSI (com.intellij.psi.impl.source.xml.XmlFileImpl): the file's text
// (its document's) read with the JDK's StAX reader; the root tag is its first element.
package com.intellij.psi.impl.source.xml

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

class XmlFileImpl(override val virtualFile: VirtualFile, override val project: Project) : UserDataHolderBase(), XmlFile {
  override val name: String = virtualFile.name
  override val parent: PsiElement? = null
  override val children = emptyArray<PsiElement>()
  override val text: String
    get() = FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: ""
  override val textOffset = 0
  override val containingFile: PsiFile
    get() = this

  override val rootTag: XmlTag?
    get() = runCatching {
      val reader = XMLInputFactory.newFactory().createXMLStreamReader(StringReader(text))
      while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT) Unit
      if (reader.eventType != XMLStreamConstants.START_ELEMENT) return null
      val tagName = reader.localName
      object : XmlTag { override val name: String = tagName }
    }.getOrNull()
}
