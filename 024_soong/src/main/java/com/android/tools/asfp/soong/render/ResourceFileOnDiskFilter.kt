package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.nio.file.Path
import java.util.function.Predicate

/**
 * Predicate that tests whether a path is a resource input file under [normDir], modified after
 * [afterMtimeMs] when that is set.
 */
internal class ResourceFileOnDiskFilter(
        private val normDir: Path,
        private val afterMtimeMs: Long?,
) : Predicate<Path> {
    override fun test(path: Path): Boolean {
        if (!ResourceDirRJarSynthesizer.isResourceInputFile(normDir, path)) {
            return false
        }
        if (afterMtimeMs != null) {
            // An unreadable mtime counts as 0. A file whose mtime equals afterMtimeMs is excluded,
            // so only strictly newer files pass.
            val mtime = path.lastModifiedMillisOrNull() ?: 0L
            if (mtime <= afterMtimeMs) return false
        }
        return true
    }
}
