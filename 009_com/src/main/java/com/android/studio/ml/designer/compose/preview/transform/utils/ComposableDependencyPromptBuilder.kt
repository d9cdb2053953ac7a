package com.android.studio.ml.designer.compose.preview.transform.utils

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.kotlin.idea.base.psi.kotlinFqName

/**
 * Creates a context prompt with information about the dependencies of a Composable and returns the
 * set of files used to build the context.
 *
 * The prompt includes information about the dependencies of the Composable, including
 * their package location and instantiation methods.
 *
 * @param composableDependencies The set of [ComposableDependency]s for a Composable.
 * @return A [Pair] containing:
 *   - The generated context prompt as a [String].
 *   - A [Set] of [VirtualFile]s used to build the context.
 */
internal fun createPromptComposableDependenciesContext(
  composableDependencies: Set<ComposableDependency>
): Pair<String, Set<VirtualFile>> {
  // With no dependencies there is nothing to describe, so both the prompt and the file set are
  // empty.
  if (composableDependencies.isEmpty()) return "" to emptySet()

  val dependencyInformation =
    composableDependencies.map { dependency ->
      val className = dependency.psiClass.name
      // The package is the parent of the fully qualified name. A class without a qualified name,
      // or in the root package, yields "", and then the package sentence is left out.
      val packageName =
        dependency.psiClass.kotlinFqName?.parent()?.asString() ?: ""
      val packageInformation =
        if (packageName.isEmpty()) ""
        else """$className is located in the package `$packageName`.
"""
      packageInformation + getInstantiationInformation(dependency)
    }

  val prompt = """Use the following information to learn how to instantiate all the parameters:

${dependencyInformation.joinToString("\n\n")}"""

  // Files of both the class and its instantiation method count. Missing methods and files without
  // a virtual file are dropped, and the set merges a class and method that share a file.
  val filesUsed =
    composableDependencies
      .flatMap { dependency ->
        listOf(dependency.psiClass.containingFile, dependency.instantiationMethod?.containingFile)
      }
      .mapNotNull { it?.virtualFile }
      .toSet()

  return prompt to filesUsed
}

private fun getInstantiationInformation(dependency: ComposableDependency): String {
  val className = dependency.psiClass.name

  // This `return` leaves the function with the method's signature. The file-name hint is used only
  // when there is no instantiation method.
  return dependency.instantiationMethod?.let { method ->
    return """
$className can be created with the method:
```
${method.name}${method.parameterList.takeIf { it.isEmpty }?.let { "()" } ?: method.parameterList.text}
```
    """
      .trimIndent()
  }
    ?: ("Use the file `${dependency.psiClass.containingFile.name}` to determine how to instantiate $className.")
}
