/*
 * Holds shared Soong tree paths, build commands and file extensions, plus file helpers: a path
 * containment test, a modification-time lookup that yields null on failure, and a
 * temp-file-then-move write.
 */
package com.android.tools.asfp.soong

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal const val ANDROID_PRODUCT_OUT = "ANDROID_PRODUCT_OUT"

internal const val ENVSETUP_CMD = "source build/envsetup.sh"
// The %s is filled with the lunch target.
internal const val LUNCH_CMD = "lunch %s"

internal const val OUT_DIR = "out"
val OUT_PATH = Path.of(OUT_DIR)
internal const val SOONG_INTERMEDIATES_DIR = "out/soong/.intermediates"

// An empty [dir] counts as containing every path.
fun Path.isUnder(dir: Path): Boolean =
  dir.toString().isEmpty() || startsWith(dir)

/**
 * Compares the literal text, so "out" alone or "./out/x" gives false.
 */
internal fun String.isInOutDir(): Boolean =
  startsWith("out/")

/**
 * runCatching turns any failure, such as a missing file, into null.
 */
fun Path.lastModifiedMillisOrNull(): Long? =
  runCatching { Files.getLastModifiedTime(this).toMillis() }.getOrNull()

/**
 * Both functions compile to a static method taking one Path, so the distinct JVM name avoids a
 * signature clash with the extension.
 */
@JvmName("lastModifiedMillisOf")
fun lastModifiedMillisOrNull(path: Path): Long? = path.lastModifiedMillisOrNull()

@JvmName("writeAtomicallyTo")
inline fun writeAtomically(target: Path, write: (Path) -> Unit) = target.writeAtomically(write)

// Writes through a temp file in the target's directory, then moves it into
// place, atomically where the file system supports it. The temp file is
// removed if anything fails.
inline fun Path.writeAtomically(write: (Path) -> Unit) {
  val absolute = toAbsolutePath()
  val parent = absolute.parent
  Files.createDirectories(parent)
  // Created beside the target so the move stays on one file system, which an atomic move needs.
  val temp = Files.createTempFile(parent, fileName.toString(), ".tmp")
  try {
    write(temp)
    try {
      Files.move(temp, this, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
      Files.move(temp, this, StandardCopyOption.REPLACE_EXISTING)
    }
  } finally {
    // After a successful move this is a no-op; it only cleans up after a failure.
    Files.deleteIfExists(temp)
  }
}

val JVM_SOURCE_EXTENSIONS = setOf("java", "kt")

internal const val MODULE_INFO_JSON = "module-info.json"

internal const val JAVA_DEPS_PATH = "out/soong/module_bp_java_deps.json"
internal const val CC_DEPS_PATH = "out/soong/module_bp_cc_deps.json"

val SOONG_BUILD_FILE_EXTENSIONS = setOf("bp", "mk")

internal const val KOTLIN_STDLIB_NAME = "kotlin-stdlib"
internal const val KOTLIN_STDLIB_DIR = "external/kotlinc/lib"
internal const val KOTLIN_STDLIB_CLASSJAR = "$KOTLIN_STDLIB_NAME.jar"
internal const val KOTLIN_STDLIB_SRCJAR = "$KOTLIN_STDLIB_NAME-sources.jar"

internal const val GEMINI_UTILS_DIR = "vendor/unbundled_google/tools/gemini-utils"

/**
 * "Foo.kt" gives "kt" and matches, while a name with no dot gives "" and fails; "Foo.KT" also
 * fails because the set check is case-sensitive.
 */
internal fun String.isJvmSource(): Boolean =
  substringAfterLast('.', "") in JVM_SOURCE_EXTENSIONS
