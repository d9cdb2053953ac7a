package org.melrator.android.cli.target

import java.util.Locale

object TargetAddressParser {

    /**
     * These nouns are only recognized as the last slash segment under a non-empty parent, so bare
     * "test" parses as a Module.
     */
    private val KNOWN_SUBTARGET_NOUNS = setOf("hostTest", "deviceTest", "androidTest", "test")

    private val SOURCE_EXTENSIONS = setOf("kt", "java")

    /**
     * Anchored at the start of sourcePart. That only begins with "src/" when the path contained a
     * src directory, so a file outside one is never a test.
     */
    private val TEST_SOURCE_DIR_REGEX = Regex("^src/(test|androidTest|testFixtures)/")

    /**
     * Valid module path regex. Each segment (separated by forward slash) must be a Windows drive
     * letter (e.g. 'C:') or consist of letters, digits, dashes, underscores and dots.
     *
     * Segments starting with '..' are rejected.
     */
    private val VALID_MODULE_REGEX =
        Regex("^([a-zA-Z]:|(?!\\.{2,})[a-zA-Z0-9_.-]+)(/(?!\\.{2,})[a-zA-Z0-9_.-]+)*$")

    private fun validateModulePath(modulePath: String, raw: String) {
        // An empty module path means the root and skips the regex. The lookahead rejects any
        // segment starting with two dots, such as "..foo", and a drive letter is only accepted as
        // the first segment.
        if (modulePath.isNotEmpty() && !VALID_MODULE_REGEX.matches(modulePath)) {
            throw IllegalArgumentException(
                "Invalid module path '$modulePath' in target address '$raw'."
            )
        }
    }

    /**
     * Parses a root-relative path string into a [TargetAddress].
     *
     * This routine expects a canonical root-relative target address (e.g. `:app`, `app/src/main/`, `app/tests/...`).
     * Root-anchored shorthand (`//app`) must be resolved by [TargetResolver] prior to parsing.
     *
     * Parsing Rules & Algorithm:
     * 1. Reject blank addresses and root-anchored shorthand (`//...`).
     * 2. Normalize slashes (`\` -> `/`) and reject a leading `./`.
     * 3. Check for Windows absolute drive prefixes (e.g., `C:/` or `D:`) and preserve them during path splitting.
     * 4. Reject consecutive slashes (`//`) and directory traversal (`..`) in the target segments.
     * 5. All targets support optional subprojects prefixes (separated by forward slash `/`). When no subproject is supplied, the module path is treated as project-relative.
     * 6. Resolve using colon separation first:
     *    - If a colon (`:`) is present, the suffix after it is evaluated:
     *      - Matches checked extensions -> [TargetAddress.ExplicitArtifact]
     *      - Otherwise -> [TargetAddress.SubTarget]
     * 7. Resolve using path shorthand:
     *    - Ellipsis wildcard (`...` or `/...`) -> [TargetAddress.Wildcard]
     *    - File paths (ending in `.kt` or `.java`) -> [TargetAddress.SourceFile]
     *      - Path split into `modulePart` (everything before the last `/src/`) and `sourcePart` (everything from `src/` onwards).
     *      - A path starting with `src/` belongs to the root module.
     *    - Other recognized artifact file extensions -> [TargetAddress.ExplicitArtifact]
     *    - Standard build sub-target nouns with a non-empty prefix path (`test`, `androidTest`, `hostTest`, `deviceTest`) -> [TargetAddress.SubTarget]
     *    - Anything else -> [TargetAddress.Module]
     */
    fun parse(raw: String): TargetAddress {
        // 1. Blank check
        if (raw.isBlank()) {
            throw IllegalArgumentException("Target address cannot be blank")
        }

        // 2. Reject root-anchored shorthand and normalize slashes
        val normalized = raw.trim().replace('\\', '/')
        // Checked after backslash normalization, so ".\app" is rejected too.
        if (normalized.startsWith("./")) {
            throw IllegalArgumentException(
                "Target address '$raw' starts with './' which is not supported. Use standard relative paths without './' (e.g. '${normalized.removePrefix("./")}')."
            )
        }
        // "\\app" normalizes to "//app" and is rejected here as well.
        if (normalized.startsWith("//")) {
            throw IllegalArgumentException(
                "Target address '$raw' is root-anchored ('//'), which must be resolved by TargetResolver before parsing. TargetAddressParser accepts only canonical root-relative addresses (e.g. '${normalized.removePrefix("//")}')."
            )
        }

        // 3. Handle Windows absolute drive prefixes (e.g., C: or C:/)
        val hasWindowsDrive =
            normalized.length >= 2 &&
                normalized[0].isLetter() &&
                normalized[1] == ':' &&
                (normalized.length == 2 || normalized[2] == '/')
        val drivePrefix = if (hasWindowsDrive) normalized.substring(0, 2) else ""
        // The drive is stripped so that its colon is not taken as the target separator. "C:foo" is
        // not a drive and parses as module "C" with target "foo".
        val pathWithoutDrive = if (hasWindowsDrive) normalized.substring(2) else normalized

        if (pathWithoutDrive.contains("//")) {
            throw IllegalArgumentException(
                "Target address '$raw' contains consecutive slashes '//' which is not supported."
            )
        }
        val segments = pathWithoutDrive.split('/')
        // Only an exact ".." segment is rejected, so "..." survives for the wildcard form.
        if (segments.any { it == ".." }) {
            throw IllegalArgumentException(
                "Target address '$raw' contains directory traversal '..' which is not supported in target addresses."
            )
        }

        // 4. Colon-separated forms
        val colonIndex = pathWithoutDrive.indexOf(':')
        if (colonIndex >= 0) {
            // Surrounding slashes are dropped, so "app/:test" gives module "app".
            val rawModulePart = (drivePrefix + pathWithoutDrive.substring(0, colonIndex)).trim('/')
            val targetPart = pathWithoutDrive.substring(colonIndex + 1).trim()
            if (targetPart.isBlank()) {
                throw IllegalArgumentException("Target name after ':' cannot be blank in '$raw'.")
            }
            if (targetPart.contains('/') || targetPart.contains('\\')) {
                throw IllegalArgumentException(
                    "Target name after ':' cannot contain path separators in '$raw'."
                )
            }

            // A lone "." names the root module.
            val modulePart = if (rawModulePart == ".") "" else rawModulePart
            validateModulePath(modulePart, raw)

            // A name with no dot yields an empty extension.
            val ext = targetPart.substringAfterLast('.', "")
            val artifactKind = ArtifactKind.fromExtension(ext)
            if (artifactKind != null) {
                return TargetAddress.ExplicitArtifact(
                    modulePath = modulePart,
                    targetName = targetPart,
                    artifactKind = artifactKind,
                )
            } else {
                return TargetAddress.SubTarget(
                    modulePath = modulePart,
                    targetType = targetPart,
                )
            }
        }

        // 5. Slash shorthands and simple module extraction
        val cleanPath =
            (drivePrefix + pathWithoutDrive).let {
                val t = it.trim('/')
                // ".", "/" and "" all collapse to the root module "".
                if (t == "." || t.isEmpty()) "" else t
            }

        // Wildcards
        if (cleanPath == "..." || cleanPath.endsWith("/...")) {
            // "app/..." gives "app". The second removeSuffix turns a bare "..." into the root "".
            val dir = cleanPath.removeSuffix("/...").removeSuffix("...")
            validateModulePath(dir, raw)
            return TargetAddress.Wildcard(modulePath = dir)
        }

        val lastSlash = cleanPath.lastIndexOf('/')
        val lastSegment = if (lastSlash >= 0) cleanPath.substring(lastSlash + 1) else cleanPath
        val parentPath = if (lastSlash >= 0) cleanPath.substring(0, lastSlash) else ""

        val ext = lastSegment.substringAfterLast('.', "")
        // Source extensions match case-insensitively, but the ArtifactKind lookup below uses ext
        // as written.
        if (SOURCE_EXTENSIONS.contains(ext.lowercase(Locale.ROOT))) {
            // Split the module path at the last `/src/`
            val split =
                run {
                    // The split is at the last "/src/", keeping "src/" in sourcePart.
                    // "app/src/main/Foo.kt" gives module "app" and source "src/main/Foo.kt".
                    val srcIndex = cleanPath.lastIndexOf("/src/")
                    if (srcIndex >= 0) {
                        cleanPath.substring(0, srcIndex) to cleanPath.substring(srcIndex + 1)
                    } else if (cleanPath.startsWith("src/")) {
                        // A leading `src/` belongs to the root module.
                        "" to cleanPath
                    } else {
                        // Without a src directory, "app/Foo.kt" gives module "app" and source
                        // "Foo.kt".
                        val dir = if (lastSlash >= 0) cleanPath.substring(0, lastSlash) else ""
                        dir to lastSegment
                    }
                }

            val modulePart = split.first
            val sourcePart = split.second

            validateModulePath(modulePart, raw)

            // "lib/src/test/FooTest.kt" is a test, while "lib/src/main/Foo.kt" is not.
            val isTest = TEST_SOURCE_DIR_REGEX.containsMatchIn(sourcePart)
            return TargetAddress.SourceFile(
                modulePath = modulePart,
                sourceFilePath = sourcePart,
                isTest = isTest,
            )
        }

        // Fall back to extension-based ArtifactKind
        val artifactKind = ArtifactKind.fromExtension(ext)
        if (artifactKind != null) {
            // parentPath is the parent directory
            validateModulePath(parentPath, raw)
            // The parent directory becomes the module, and the file name the target.
            return TargetAddress.ExplicitArtifact(
                modulePath = parentPath,
                targetName = lastSegment,
                artifactKind = artifactKind,
            )
        }

        // SubTarget known noun
        if (KNOWN_SUBTARGET_NOUNS.contains(lastSegment) && parentPath.isNotEmpty()) {
            // "app/test" gives SubTarget("app", "test").
            validateModulePath(parentPath, raw)
            return TargetAddress.SubTarget(modulePath = parentPath, targetType = lastSegment)
        }

        // Fallback: Module or Directory Module
        validateModulePath(cleanPath, raw)
        // Anything unmatched, including nested paths like "libs/core", is a module.
        return TargetAddress.Module(modulePath = cleanPath)
    }
}
