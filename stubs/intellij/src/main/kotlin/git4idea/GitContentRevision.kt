// Stand-in for the IntelliJ Platform's Git plug-in's git4idea.GitContentRevision: a file as a Git revision holds it
// (`git show <revision>:<path>`).
package git4idea

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import git4idea.commands.Git
import java.nio.file.Path

class GitContentRevision(private val file: FilePath, private val root: Path, private val revision: String) : ByteBackedContentRevision {
  override fun getFile() = file

  override fun getContentAsBytes(): ByteArray? =
    Git.run(root, "show", "$revision:" + root.relativize(file.ioFile.toPath().toAbsolutePath()).toString().replace('\\', '/'))

  override fun getContent(): String? = contentAsBytes?.toString(Charsets.UTF_8)

  override fun getRevisionNumber() = revision
}
