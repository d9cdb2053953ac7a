// Stand-in for the IDE's LLM API mime type helpers (com.android.tools.idea.studiobot.mimetype): finding a file's or a
// language's mime type, and what a mime type says (its base, language, display name, kind).
package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The same class under the name the mimetype package gives it. */
typealias MimeType = com.android.tools.idea.studiobot.MimeType

private val byExtension = mapOf(
  "kt" to MimeType.KOTLIN, "kts" to MimeType.KOTLIN, "java" to MimeType.JAVA, "groovy" to MimeType.GROOVY,
  "xml" to MimeType.XML, "toml" to MimeType.TOML, "json" to MimeType.JSON, "properties" to MimeType.PROPERTIES,
  "proto" to MimeType.PROTO, "pro" to MimeType.PROGUARD, "aidl" to MimeType.AIDL, "agsl" to MimeType.AGSL,
  "c" to MimeType.C, "h" to MimeType.C, "cc" to MimeType.CPP, "cpp" to MimeType.CPP, "hpp" to MimeType.CPP,
  "dart" to MimeType.DART, "rs" to MimeType.RUST, "py" to MimeType.PYTHON, "js" to MimeType.JAVASCRIPT,
  "ts" to MimeType.TYPESCRIPT, "sh" to MimeType.SHELL, "sql" to MimeType.SQL, "diff" to MimeType.DIFF,
  "patch" to MimeType.DIFF, "svg" to MimeType.SVG, "png" to MimeType.PNG, "jpg" to MimeType.JPEG,
  "jpeg" to MimeType.JPEG, "webp" to MimeType.WEBP, "heic" to MimeType.HEIC, "heif" to MimeType.HEIF,
  "txt" to MimeType.TEXT, "md" to MimeType.TEXT,
)

private val byMarkdownName = mapOf(
  "kotlin" to MimeType.KOTLIN, "kt" to MimeType.KOTLIN, "java" to MimeType.JAVA, "groovy" to MimeType.GROOVY,
  "xml" to MimeType.XML, "toml" to MimeType.TOML, "json" to MimeType.JSON, "properties" to MimeType.PROPERTIES,
  "protobuf" to MimeType.PROTO, "proto" to MimeType.PROTO, "c" to MimeType.C, "cpp" to MimeType.CPP,
  "c++" to MimeType.CPP, "dart" to MimeType.DART, "rust" to MimeType.RUST, "python" to MimeType.PYTHON,
  "javascript" to MimeType.JAVASCRIPT, "typescript" to MimeType.TYPESCRIPT, "shell" to MimeType.SHELL,
  "bash" to MimeType.SHELL, "sh" to MimeType.SHELL, "sql" to MimeType.SQL, "regex" to MimeType.REGEX,
  "diff" to MimeType.DIFF, "text" to MimeType.TEXT, "svg" to MimeType.SVG,
)

fun MimeType.Companion.fromExtension(extension: String): MimeType? = byExtension[extension.lowercase()]

fun MimeType.Companion.fromMarkdownLanguageName(name: String): MimeType? = byMarkdownName[name.trim().lowercase()]

/** The file's mime type by its name: build files and manifests get their role. */
fun MimeType.Companion.forVirtualFile(file: VirtualFile): MimeType? = when {
  file.name == "AndroidManifest.xml" -> MimeType.MANIFEST
  file.name.endsWith(".gradle.kts") -> MimeType.GRADLE_KTS
  file.name.endsWith(".gradle") -> MimeType.GRADLE
  else -> file.extension?.let { fromExtension(it) }
}

fun MimeType.Companion.forVirtualFile(project: com.intellij.openapi.project.Project?, file: VirtualFile): MimeType? = forVirtualFile(file)

/** The type with [name]=[value] added to its attributes; a null value adds none. */
fun MimeType.withAttribute(name: String, value: String?): MimeType = if (value == null) this else MimeType("$mimeType; $name=$value")

/** The type in its usual form: lower case, attributes sorted. */
fun MimeType.normalize(): MimeType {
  val parts = mimeType.split(';').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
  return MimeType((listOf(parts.first()) + parts.drop(1).sorted()).joinToString("; "))
}

/** [mimeType] in its usual form (the function form). */
@JvmName("normalizeType")
fun normalize(mimeType: MimeType): MimeType = mimeType.normalize()

fun MimeType.isText(): Boolean = base.mimeType.startsWith("text/") || this == MimeType.JSON || this == MimeType.SHELL || isXml()
fun MimeType.isKotlin(): Boolean = base == MimeType.KOTLIN
fun MimeType.isJava(): Boolean = base == MimeType.JAVA
fun MimeType.isXml(): Boolean = base == MimeType.XML
fun MimeType.isGradle(): Boolean = mimeType.contains("role=gradle")
fun MimeType.isSql(): Boolean = base == MimeType.SQL
fun MimeType.isRegex(): Boolean = base == MimeType.REGEX

/** A language that may be unknown: only a known SQL or regular expression one counts. */
@JvmName("isSqlOrNull") fun MimeType?.isSql(): Boolean = this != null && base == MimeType.SQL
@JvmName("isRegexOrNull") fun MimeType?.isRegex(): Boolean = this != null && base == MimeType.REGEX

/** Whether [mimeType] is Kotlin (the function form). */
@JvmName("isKotlinType")
fun isKotlin(mimeType: MimeType): Boolean = mimeType.isKotlin()

/** Whether [mimeType] is Java (the function form). */
@JvmName("isJavaType")
fun isJava(mimeType: MimeType): Boolean = mimeType.isJava()

/** Whether [mimeType] is text (the function form). */
@JvmName("isTextType")
fun isText(mimeType: MimeType): Boolean = mimeType.isText()

/** Whether the two types have the same base. */
fun MimeType.isCompatibleWith(other: MimeType): Boolean = base == other.base

/** The language name a Markdown code fence gives it, if it has one. */
fun MimeType.markdownLanguageName(): String? =
  byMarkdownName.entries.firstOrNull { it.value == base || it.value == this }?.key

@JvmName("markdownLanguageNameOf")
fun markdownLanguageName(mimeType: MimeType): String? = mimeType.markdownLanguageName()

/** The name of its language, for people. */
fun MimeType.displayName(): String = when {
  this == MimeType.MANIFEST -> "Android manifest"
  isGradle() -> "Gradle"
  else -> markdownLanguageName()?.replaceFirstChar { it.uppercase() } ?: base.mimeType
}

/** The name of [mimeType]'s language, for people. */
@JvmName("displayNameOf")
fun displayName(mimeType: MimeType): String = mimeType.displayName()

private val ideLanguageIds = mapOf(
  MimeType.KOTLIN to "kotlin", MimeType.JAVA to "JAVA", MimeType.XML to "XML", MimeType.JSON to "JSON",
  MimeType.GROOVY to "Groovy", MimeType.TOML to "TOML", MimeType.PROPERTIES to "Properties", MimeType.PYTHON to "Python",
  MimeType.SHELL to "Shell Script", MimeType.SQL to "SQL", MimeType.REGEX to "RegExp", MimeType.TEXT to "TEXT",
  MimeType.PROTO to "protobuf", MimeType.C to "ObjectiveC", MimeType.CPP to "ObjectiveC", MimeType.DIFF to "Diff",
)

/** The IDE's language for [mimeType], if the IDE has it. */
fun ideLanguage(mimeType: MimeType): Language? = Language.findLanguageByID(ideLanguageIds[mimeType.base])

/** The IDE's language for this mime type; plain text where the IDE has none. */
@JvmName("ideLanguageOrPlainText")
fun MimeType.ideLanguage(): Language = ideLanguage(this) ?: com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE

/** The mime type of [language]'s code. */
fun MimeType.Companion.fromLanguage(language: Language?): MimeType? =
  language?.let { l -> ideLanguageIds.entries.firstOrNull { it.value.equals(l.id, ignoreCase = true) }?.key }

/** The mime type of the file that holds [element]. */
fun MimeType.Companion.forPsiElement(element: PsiElement): MimeType? =
  (element as? PsiFile ?: element.containingFile)?.virtualFile?.let { forVirtualFile(it) }

/** The mime type of the file the editor shows. */
fun Editor.getLanguage(): MimeType? = FileDocumentManager.getInstance().getFile(document)?.let { MimeType.forVirtualFile(it) }

@JvmName("getLanguageOf")
fun getLanguage(editor: Editor): MimeType? = editor.getLanguage()
