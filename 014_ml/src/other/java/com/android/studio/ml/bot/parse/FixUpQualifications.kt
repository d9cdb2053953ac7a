/*
 * Picks one import qualification for each element and then applies the fixes. Candidates and the
 * file's known packages are read in a smart read action. Up to five passes then assign
 * qualifications, and each choice adds its package to the set that later choices are judged
 * against.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

suspend fun JvmCodeFixer.fixUpQualifications(
  project: Project,
  contextFile: SmartPsiElementPointer<out PsiFile>,
  elements: List<SmartPsiElementPointer<*>>
): CodeFixer.FixResult? {

  AndroidPluginServices.current()?.loadImportData()
  val (qualifications, initialPackages, addedImports) = smartReadAction(project, QualificationLookup(contextFile, this, project, elements)) ?: return null

  val packages = initialPackages.toMutableSet()

  // Iterate through elements and pick a qualification for each one still open.
  var optimalSolution = false

  val rightQualifications = mutableMapOf<SmartPsiElementPointer<*>, JvmCodeFixer.QualificationEntry>()
  var iterations = 0
  // Limit the number of passes we make.
  while (!optimalSolution && ++iterations <= 5) {
    optimalSolution = true
    for ((element, qualificationsList) in qualifications) {
      if (!rightQualifications.keys.contains(element) && qualificationsList.isNotEmpty()) {
        // This is the same mutable set, not a copy, so packages added earlier in a pass affect
        // later elements in that pass.
        val currentPackages = packages

        // Select the right qualification
        // Sort based on priority
        val sorted = qualificationsList.groupBy { it.priority }.toSortedMap()

        for ((_, qualifications) in sorted) {
          val rightQualification = chooseBestQualification(element, qualifications, currentPackages)

          if (rightQualification != null) {
            rightQualifications[element] = rightQualification
            packages.add(rightQualification.importData.importedItemPackageName)
            optimalSolution = false
            break
          }
        }
      }
    }
  }

  return smartWriteCommandAction(project, FixApplication(contextFile, elements, rightQualifications, this, project, addedImports))
}
