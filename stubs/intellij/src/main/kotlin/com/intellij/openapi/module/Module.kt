// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.Module: a named part of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

interface Module {
  val name: String

  val project: Project

  /** True once the module is removed or its project closed. */
  val isDisposed: Boolean
    get() = project.isDisposed

  /** The module's own service of [serviceClass]: here only one put in with ComponentManagerEx.replaceRegularServiceInstance. */
  fun <T : Any> getService(serviceClass: Class<T>): T? = getServiceIfCreated(serviceClass)

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = null

  /** The files under the module's content roots. */
  val moduleScope: com.intellij.psi.search.GlobalSearchScope
    get() = com.intellij.psi.search.GlobalSearchScope.moduleScope(this)

  /** The module's files with those of its dependencies and libraries (this host: the project's files). */
  fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean): com.intellij.psi.search.GlobalSearchScope =
    com.intellij.psi.search.GlobalSearchScope.projectScope(project)
}

/** The module's name, as Java's getter form reads it. */
fun Module.getName(): String = name
