package com.android.tools.ndk.sync

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Project service holding additional native files, grouped by a string key.
 */
class AdditionalNativeFileService(val project: Project) {
    companion object {
        fun getInstance(project: Project): AdditionalNativeFileService {
            return project.getService(AdditionalNativeFileService::class.java)
        }
    }

    /**
     * Each set holds distinct VirtualFiles, so adding the same file twice under one key changes
     * nothing.
     */
    internal val additionalNativeFiles = mutableMapOf<String, MutableSet<VirtualFile>>()
}
