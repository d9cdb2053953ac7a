package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPackage
import com.intellij.psi.impl.file.PsiPackageImpl
import com.intellij.psi.search.GlobalSearchScope

/**
 * A [PsiElementFinder] capable of providing just the `findPackage` method.
 * All other methods work on providing "physical" classes and packages, which `com.android.internal.R` is not.
 *
 * This only exists because `com.android.internal` is regarded to be a Java package which is supposed to contain
 * a `R` class ([AndroidInternalRClass]), but isn't "physical", so we need to synthesize it somehow, so that end-users
 * can import it to their code.
 */
class AsfpInternalRPackageFinder(private val project: Project) : PsiElementFinder() {
    // Is lazy, so that we only do it if we absolutely have to.
    private val internalRPackage: PsiPackage by lazy {
        val psiManager = PsiManager.getInstance(project)
        object : PsiPackageImpl(psiManager, AsfpPackageIndex.INTERNAL_R_PACKAGE) {
            // Validity depends only on the project not being disposed, not on the base
            // implementation's check.
            override fun isValid() = !project.isDisposed

            // Navigation uses the base validity check rather than the overridden one.
            override fun canNavigate() = super.isValid()

            // Files the base implementation finds take precedence. The internal R file is only a
            // fallback when the package has none.
            override fun getFiles(scope: GlobalSearchScope): Array<PsiFile> {
                val baseFiles = super.getFiles(scope)
                if (baseFiles.isNotEmpty()) return baseFiles

                return internalRFiles(scope)
            }
        }
    }

    internal fun internalRFiles(scope: GlobalSearchScope): Array<PsiFile> {
        // The R file is served only when the project is live, has an Android build top path, and
        // the scope includes libraries. Otherwise the result is empty.
        if (project.isDisposed) return PsiFile.EMPTY_ARRAY
        if (getAndroidBuildTopPathOrNull(project) == null) return PsiFile.EMPTY_ARRAY
        if (!scope.isSearchInLibraries) return PsiFile.EMPTY_ARRAY

        // The lookup ignores the caller's scope and searches everything. A missing class or
        // containing file yields an empty array rather than null.
        return JavaPsiFacade.getInstance(project).findClass("com.android.internal.R", GlobalSearchScope.everythingScope(project))?.containingFile
                ?.let { arrayOf(it) }
                ?: PsiFile.EMPTY_ARRAY
    }

    /**
     * Classes are left to other finders. This finder supplies only the package.
     */
    override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null
    override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> = PsiClass.EMPTY_ARRAY
    override fun findPackage(qualifiedName: String): PsiPackage? {
        // Any other name, or a project without a build top path, gets null. Otherwise the same
        // lazily created package instance is always returned.
        if (qualifiedName != AsfpPackageIndex.INTERNAL_R_PACKAGE || getAndroidBuildTopPathOrNull(project) == null) return null

        return internalRPackage
    }

    override fun getPackageFiles(psiPackage: PsiPackage, scope: GlobalSearchScope): Array<PsiFile> {
        if (psiPackage.qualifiedName != AsfpPackageIndex.INTERNAL_R_PACKAGE) return PsiFile.EMPTY_ARRAY

        return internalRFiles(scope)
    }
}
