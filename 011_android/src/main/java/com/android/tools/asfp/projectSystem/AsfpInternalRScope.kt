package com.android.tools.asfp.projectSystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.android.augment.AndroidInternalRClass

/**
 * A [SearchScope] whose [contains] method will return true only if the file provided is the light virtual file created by [AndroidInternalRClass].
 * This scope meant to be used in all resolvable places, so that any classes added into the `com.android.internal` package will automatically be
 * added to the IDE's inspection suggestions and such.
 */
class AsfpInternalRScope(project: Project, private val sdk: Sdk) : GlobalSearchScope(project) {
    /**
     * Only light virtual files can match, so physical files on disk are never in this scope.
     */
    override fun contains(candidate: VirtualFile): Boolean =
        candidate is LightVirtualFile && AndroidInternalRClass.isAndroidInternalR(candidate, sdk)

    /**
     * This scope never covers module content and behaves only like library content.
     */
    override fun isSearchInModuleContent(aModule: Module): Boolean = false
    override fun isSearchInLibraries(): Boolean = true

    /**
     * Two scopes are equal when they share both project and SDK. The hash code combines the same
     * two values as 31 * projectHash + sdkHash, keeping hashing consistent with equality.
     */
    override fun equals(other: Any?): Boolean =
        other is AsfpInternalRScope && other.project == myProject && other.sdk == sdk

    override fun calcHashCode(): Int {
        var result = this.project?.hashCode() ?: 0
        result = 31 * result + sdk.hashCode()
        return result
    }

    override fun toString(): String {
        return "AsfpInternalRScope(project=$myProject, sdk=$sdk)"
    }
}
