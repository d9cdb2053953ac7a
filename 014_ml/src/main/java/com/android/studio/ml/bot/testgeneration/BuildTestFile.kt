/*
 * Adapts createTestFile for callers that keep the test language in a mutable reference. It reads
 * that reference's current value at call time and adds the generator's own testSignatures.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiPackage

import kotlin.jvm.internal.Ref

internal suspend fun JvmTestScenarioGenerator.buildTestFile(
  project: Project,
  destinationFileDirectory: PsiDirectory,
  testClassName: String,
  testFileLanguage: Ref.ObjectRef<MimeType>,
  destinationPsiPackage: PsiPackage,
) =
  createTestFile(
    project,
    destinationFileDirectory,
    testClassName,
    testFileLanguage.element,
    testSignatures,
    destinationPsiPackage,
  )
