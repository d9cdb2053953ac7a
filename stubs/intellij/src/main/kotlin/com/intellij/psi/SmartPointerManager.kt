// Stand-in for the IntelliJ Platform's com.intellij.psi.SmartPointerManager: makes a project's smart element pointers.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class SmartPointerManager(private val project: Project) {
  /**
   * The pointer made here just holds the element, unlike the IntelliJ Platform's, which finds the
   * element again after its file is reparsed.
   */
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> =
    SmartPsiElementPointer(element, project)

  companion object {
    @JvmStatic fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)

    @JvmStatic fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> =
      getInstance(element.project).createSmartPsiElementPointer(element)
  }
}
