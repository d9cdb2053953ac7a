/*
 * Decides whether a file request outside the project may proceed: match accepts only a
 * FilePermissionRequest paired with a FilePermissionState, checks the request's operation and file
 * type against this permission's sets, and then leaves the verdict to the state's folders.
 * FileType.getFileType classifies a file for one operation. FileTypes and FileOperations are value
 * sets whose keys make up the permission id in create, and constructDisplayName and constructHint
 * turn the same sets into the text the settings page shows.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import java.io.File

/**
 * Leave to do [fileOperations] on files of [fileTypes] outside the project, kept as a
 * [FilePermissionState] of included and excluded folders: a file under an included folder is
 * approved, under an excluded one denied, elsewhere asked for.
 */
class FilePermission(
  val fileOperations: FileOperations,
  val fileTypes: FileTypes,
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIcon = fileOperations.icon(),
) : Permission(id, displayName, hint, icon) {
  override val defaultState: PermissionState = FilePermissionState()

  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // Returning null rather than a decision tells the caller that this permission has no say over
    // the request.
    if (request !is FilePermissionRequest || state !is FilePermissionState) return null
    // Both sets must hold the request's values: a WRITE of an EXECUTABLE file matches a WRITE
    // permission over NORMAL_AND_EXECUTABLE but not one over NORMAL_ONLY.
    if (!fileOperations.contains(request.operation) || !fileTypes.contains(request.type)) return null
    return state.getDecision(request.file)
  }

  /**
   * Declaration order is the order sorted() gives, so keys and display names list READ, LIST,
   * WRITE, DELETE and RENAME in that order.
   */
  enum class FileOperation(val verb: String, val gerund: String) {
    READ("read", "reading"),
    LIST("list", "listing"),
    WRITE("write", "writing"),
    DELETE("delete", "deleting"),
    RENAME("rename", "renaming"),
  }

  /** How much harm writing a file can do: a plain file, one that runs, or one holding secrets. */
  enum class FileType(val displayName: String) {
    /**
     * The order NORMAL, EXECUTABLE, SENSITIVE is what the orLess constructor compares with <= and
     * what key and displayName sort by.
     */
    NORMAL("files"),
    EXECUTABLE("executable files"),
    SENSITIVE("sensitive files");

    companion object {
      private val SENSITIVE_NAMES = setOf(".env", ".netrc", ".npmrc", ".pypirc", ".git-credentials", "credentials.json", "gradle.properties", "local.properties")
      private val SENSITIVE_EXTENSIONS = setOf("keystore", "jks", "p12", "pfx", "pem", "key")
      private val SENSITIVE_FOLDERS = setOf(".ssh", ".gnupg", ".aws")
      private val EXECUTABLE_EXTENSIONS = setOf("sh", "bash", "zsh", "bat", "cmd", "ps1", "exe", "gradle", "kts", "py", "jar")

      /** The type of [file]: secrets are sensitive whatever is done; only writing makes a script executable. */
      fun getFileType(file: File, operation: FileOperation): FileType {
        val name = file.name
        // A name without a dot yields an empty extension, and the extension is lowercased, so
        // "Release.JKS" matches "jks", while names are compared exactly as given.
        val extension = name.substringAfterLast('.', "").lowercase()
        // Walks every ancestor up to the root, so /work/.aws/cache/x.txt is sensitive however deep
        // it lies.
        val inSecretFolder = generateSequence(file.parentFile) { it.parentFile }.any { it.name in SENSITIVE_FOLDERS }
        return when {
          // Sensitive is tested first, so a file that is both secret and runnable counts as
          // SENSITIVE.
          name in SENSITIVE_NAMES || extension in SENSITIVE_EXTENSIONS || inSecretFolder -> SENSITIVE
          // Only a write can make a file EXECUTABLE: reading build.gradle gives NORMAL, writing it
          // gives EXECUTABLE; canExecute looks at the file on disk.
          operation == FileOperation.WRITE && (extension in EXECUTABLE_EXTENSIONS || name == "gradlew" || file.canExecute()) -> EXECUTABLE
          else -> NORMAL
        }
      }
    }
  }

  /** A set of file types; with [orLess] a type also takes the less harmful ones (sensitive stays alone). */
  class FileTypes(val types: Set<FileType>) {
    /**
     * With orLess, EXECUTABLE gives {NORMAL, EXECUTABLE}, while SENSITIVE with orLess still gives
     * {SENSITIVE} alone.
     */
    constructor(type: FileType, orLess: Boolean) :
      this(if (orLess && type != FileType.SENSITIVE) FileType.entries.filter { it <= type }.toSet() else setOf(type))

    fun contains(type: FileType): Boolean = type in types

    fun key(): String = types.sorted().joinToString("+") { it.name.lowercase() }

    fun displayName(): String = when {
      // The non-sensitive pair reads as plain "files" rather than listing both types.
      types == NON_SENSITIVE.types -> "files"
      types.size == 1 -> types.single().displayName
      else -> types.sorted().joinToString(" and ") { it.displayName }
    }

    /**
     * Equality by the set lets FileTypes(EXECUTABLE, true) equal NORMAL_AND_EXECUTABLE.
     */
    override fun equals(other: Any?): Boolean = other is FileTypes && other.types == types

    override fun hashCode(): Int = types.hashCode()

    companion object {
      val NORMAL_ONLY = FileTypes(setOf(FileType.NORMAL))
      val NORMAL_AND_EXECUTABLE = FileTypes(setOf(FileType.NORMAL, FileType.EXECUTABLE))
      val NON_SENSITIVE = NORMAL_AND_EXECUTABLE
      val SENSITIVE_ONLY = FileTypes(setOf(FileType.SENSITIVE))
    }
  }

  class FileOperations(val operations: Set<FileOperation>) {
    constructor(vararg operations: FileOperation) : this(operations.toSet())

    fun contains(operation: FileOperation): Boolean = operation in operations

    fun key(): String = operations.sorted().joinToString("+") { it.name.lowercase() }

    fun icon(): ToolIcon = if (FileOperation.WRITE in operations || FileOperation.DELETE in operations) BasicToolIcon.EDIT else BasicToolIcon.READ

    /**
     * READ_AND_LIST reads as "read and list".
     */
    fun displayName(): String = operations.sorted().joinToString(" and ") { it.verb }

    override fun equals(other: Any?): Boolean = other is FileOperations && other.operations == operations

    override fun hashCode(): Int = operations.hashCode()

    companion object {
      val READ_AND_LIST = FileOperations(FileOperation.READ, FileOperation.LIST)
      val WRITE = FileOperations(FileOperation.WRITE)
      val DELETE_AND_RENAME = FileOperations(FileOperation.DELETE, FileOperation.RENAME)
      val ALL = FileOperations(FileOperation.entries.toSet())
    }
  }

  companion object {
    /**
     * The id joins both keys: READ_AND_LIST over NORMAL_ONLY gives "read+list.normal", titled
     * "Read and list files outside the project" by default.
     */
    fun create(
      operations: FileOperations,
      fileTypes: FileTypes,
      title: String = constructDisplayName(operations, fileTypes, false),
      description: String = constructHint(operations, fileTypes, false),
    ): FilePermission = FilePermission(operations, fileTypes, "${operations.key()}.${fileTypes.key()}", title, description)
  }
}

/** "Read and list files in the project", for a permission's list entry. */
fun constructDisplayName(operations: FilePermission.FileOperations, fileTypes: FilePermission.FileTypes, inProject: Boolean): String =
  "${operations.displayName().replaceFirstChar { it.uppercase() }} ${fileTypes.displayName()} ${if (inProject) "in" else "outside"} the project"

/**
 * Mirrors constructDisplayName: WRITE over SENSITIVE_ONLY gives "Allows the agent to write
 * sensitive files outside the project" when inProject is false.
 */
fun constructHint(operations: FilePermission.FileOperations, fileTypes: FilePermission.FileTypes, inProject: Boolean): String =
  "Allows the agent to ${operations.displayName()} ${fileTypes.displayName()} ${if (inProject) "in" else "outside"} the project"
