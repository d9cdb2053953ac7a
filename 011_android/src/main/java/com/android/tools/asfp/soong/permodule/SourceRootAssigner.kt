package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.parallelMap
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Assigns each module's source files to IDE source roots.
 *
 * Pass 1 assigns tree files to directory roots by owner and package, falling back to file roots
 * where no directory root fits.
 *
 * Pass 2 assigns generated files to roots; a root goes to the module with the most files under
 * it, and the other modules' files there get file roots.
 *
 * With a [lister], directory roots outside the output tree also get excludes for the source files
 * under them that belong to no module.
 */
class SourceRootAssigner(private val packages: PackageReader, private val lister: SourceFileLister? = null) {

    /**
     * @param files per module, the module's tree source files
     * @param generatedFiles per module, the module's generated source files
     * @return per module, its source roots
     */
    fun assign(
        files: Map<String, List<Path>>,
        generatedFiles: Map<String, List<Artifact>>
    ): Map<String, List<IdeSourceRoot>> {
        val roots = mutableMapOf<String, MutableList<IdeSourceRoot>>()
        val dirPackages = assignInTree(files, roots)
        assignGenerated(generatedFiles, dirPackages, roots)
        val lister = lister ?: return roots
        // A file belonging to any module counts as a project file, so it is never excluded.
        val projectFiles = files.values.flatMapTo(HashSet()) { it }
        return addExcludes(roots, projectFiles, lister)
    }

    private fun addExcludes(
        roots: Map<String, List<IdeSourceRoot>>,
        projectFiles: Set<Path>,
        lister: SourceFileLister
    ): Map<String, List<IdeSourceRoot>> {
        // Only directory roots outside OUT_PATH get excludes. File roots and generated-output
        // roots keep theirs unchanged.
        val dirRoots = roots.values.flatten()
            .filter { !it.isFile && !it.path.startsWith(OUT_PATH) }
            .mapTo(HashSet()) { it.path }
        // ROOT is never listed, so a root at the empty path gets no excludes.
        val listed = dirRoots.filter { it != ROOT }
        // zip pairs directories with results by position, so the results must come back in input
        // order.
        val excludes = listed.zip(listed.parallelMap(16) { dir ->
            lister.sourcesUnder(dir, dirRoots)
                .filter { it !in projectFiles }
                .sorted()
        }).toMap()
        return roots.mapValues { (_, list) ->
            list.map { root ->
                if (root.isFile) root
                else excludes[root.path]?.let { root.copy(excludedFiles = it) } ?: root
            }
        }
    }

    /**
     * Pass 1 assigns tree files to (dir, package) directory roots and to file roots, based on the
     * packages read by [packages].
     *
     * @return the majority package of each directory that has one
     */
    private fun assignInTree(
        filesByModule: Map<String, List<Path>>,
        out: MutableMap<String, MutableList<IdeSourceRoot>>
    ): Map<Path, String> {
        val moduleOf = HashMap<Path, String>()
        for ((module, files) in filesByModule) for (file in files) moduleOf[file] = module
        // With no files there is no ROOT Dir, and the getValue below would throw.
        if (moduleOf.isEmpty()) return emptyMap()
        val packageOf = packages.packagesOf(moduleOf.keys)

        val dirs = HashMap<Path, Dir>()
        for (file in moduleOf.keys) dirFor(dirs, file.parentDir()).files.add(file)
        // dirFor creates every ancestor up to ROOT, so ROOT exists whenever there is at least one
        // file.
        val root = dirs.getValue(ROOT)
        computeFacts(root, moduleOf, packageOf)

        // Walking top-down, a directory keeps its parent's candidate root unless its own package
        // disagrees with the package the candidate implies there. Each candidate root goes to the
        // (module, package) backing the most files in it.
        val dirRoots = HashMap<Path, Pair<String, String>>()  // dir -> (owner, package)
        val fileRoots = HashMap<Path, String>()               // file -> package
        val claims = HashMap<Path, HashMap<Pair<String, String>, Int>>()
        val candidates = HashMap<Path, Pair<Path, String>>()  // dir -> candidate root
        // ROOT is forced first because the empty path has a name count of 1, the same as a
        // top-level directory. Sorting by depth puts every parent before its children, so a child
        // always finds its parent's candidate.
        for (d in dirs.values.sortedBy { if (it.path == ROOT) 0 else it.path.nameCount }) {
            val inherited = if (d.path == ROOT) null else candidates[d.path.parentDir()]
            val own = d.ownPackage
            val candidate = when {
                own == null -> inherited
                // Worked example: a candidate (src, "") gives src/com/foo the package "com.foo".
                // If the directory's own package agrees, no new candidate is made.
                inherited != null && packageBelow(inherited.second, inherited.first, d.path) == own ->
                    inherited   // the ancestor's root already says exactly this
                else -> candidateRoot(d.path, own)
            } ?: continue
            candidates[d.path] = candidate
            if (d.files.isNotEmpty()) {  // count the files by module and candidate package
                val counts = claims.getOrPut(candidate.first) { HashMap() }
                for (file in d.files) counts.merge(moduleOf.getValue(file) to candidate.second, 1, Int::plus)
            }
        }
        for ((candidate, counts) in claims) {
            // Ties on file count go to the smaller module name, then the smaller package, so the
            // result does not depend on hash order.
            dirRoots[candidate] = counts.entries
                .minWith(compareBy({ -it.value }, { it.key.first }, { it.key.second }))
                .key
        }

        // A file not fitting its innermost root (another module's, or a different Java package)
        // promotes the outermost directory below that root holding only its module's files;
        // failing that, it gets its own file root.
        var cachedDir: Path? = null
        var cachedInnermost: Path? = null
        var cachedPackage: String? = null
        for (file in moduleOf.keys.sorted()) {
            val module = moduleOf.getValue(file)
            val dir = file.parentDir()
            if (dir != cachedDir) {
                cachedDir = dir                   // the innermost root over this file's directory
                cachedInnermost = generateSequence(dir) { it.up() }.firstOrNull { it in dirRoots }
                cachedPackage = cachedInnermost?.let { packageBelow(dirRoots.getValue(it).second, it, dir) }
            }
            val innermost = cachedInnermost
            // A Java file keeps its package wherever it lives: a same-module root with a
            // different package is not for it.
            if (innermost != null && dirRoots.getValue(innermost).first == module &&
                (!isJava(file) || packageOf[file] == null || packageOf[file] == cachedPackage)) continue
            // This walks from the file's directory up to the innermost root, leaving that root
            // out. With no innermost root it runs to ROOT, but the result is then unused.
            val below = generateSequence(file.parentDir()) { it.takeIf { it != innermost }?.up() }
                .takeWhile { it != innermost }
                .toList().asReversed()   // directories under the covering root, outermost first
            val exclusive = innermost?.let { _ ->
                below.firstOrNull { path ->  // a directory holding only this module's files
                    dirs.getValue(path).let {
                        // A mixed directory or a conflicting implied package could not be one root
                        // for one package, so such a directory is never promoted.
                        !it.mixed && it.owner == module &&
                            it.javaPackage != Implied.Conflict && it.anyPackage != Implied.Conflict
                    }
                }
            }
            if (exclusive != null) {         // would nest a root — promote a directory instead
                val d = dirs.getValue(exclusive)
                // The Java package is preferred, then any package, then the directory's own
                // package, then "".
                val prefix = (d.javaPackage as? Implied.Value)?.name
                    ?: (d.anyPackage as? Implied.Value)?.name ?: d.ownPackage ?: ""
                dirRoots[exclusive] = module to prefix
                // Files are visited in sorted order, so the next file is often in this same
                // directory. Clearing the cache makes it see the promoted root and skip instead of
                // promoting again.
                cachedDir = null             // a new root changed the hierarchy
                continue
            }
            // The file's own package comes first, then its directory's majority package, then "".
            fileRoots[file] = packageOf[file] ?: dirs.getValue(file.parentDir()).ownPackage ?: ""
        }

        // Emit the roots in path order.
        for ((path, value) in dirRoots.entries.sortedBy { it.key }) {
            out.getOrPut(value.first) { ArrayList() } += IdeSourceRoot(path, value.second, isFile = false)
        }
        for ((file, prefix) in fileRoots.entries.sortedBy { it.key }) {
            out.getOrPut(moduleOf.getValue(file)) { ArrayList() } += IdeSourceRoot(file, prefix, isFile = true)
        }
        // This is the majority package per directory, which mirroredPackage looks up for mirrored
        // generated files.
        return dirs.values.mapNotNull { d -> d.ownPackage?.let { d.path to it } }.toMap()
    }

    /** Bottom-up determines who owns a directory and which packages it implies. */
    private fun computeFacts(d: Dir, moduleOf: Map<Path, String>, packageOf: Map<Path, String?>) {
        d.children.forEach { computeFacts(it, moduleOf, packageOf) }
        val owners = HashSet<String>()
        for (file in d.files) owners += moduleOf.getValue(file)
        for (child in d.children) child.owner?.let(owners::add)
        // A mixed child makes every ancestor mixed, even when the ancestor sees only one owner.
        d.mixed = if (owners.size > 1) true else d.children.any { it.mixed }
        // The owner is null both for mixed directories and for directories with no owned files.
        d.owner = if (d.mixed) null else owners.singleOrNull()

        // Package of direct files: the Java files' majority wins over the other files'.
        val (javaFiles, otherFiles) = d.files.partition { isJava(it) }
        val javaPackages = javaFiles.mapNotNull(packageOf::get)
        val otherPackages = otherFiles.mapNotNull(packageOf::get)
        d.ownPackage = javaPackages.majority() ?: otherPackages.majority()

        // The package implied for this directory by its own files and its children's implied
        // packages; Conflict when they disagree.
        var java = javaPackages.fold<String, Implied>(Implied.Any) { acc, p -> acc combine Implied.Value(p) }
        var any: Implied = (d.ownPackage?.let(Implied::Value) ?: Implied.Any)
        for (child in d.children) {
            java = java combine parentPackage(child.javaPackage, child.path.name)
            any = any combine parentPackage(child.anyPackage, child.path.name)
        }
        d.javaPackage = java
        d.anyPackage = any
    }

    private infix fun Implied.combine(other: Implied): Implied = when {
        this == Implied.Any -> other
        other == Implied.Any -> this
        this == other -> this
        else -> Implied.Conflict
    }
    /** Strips the child directory [name] from the child's implied package, giving the parent's. */
    private fun parentPackage(child: Implied, name: String): Implied = when {
        // Worked example: under child "foo", "com.foo" becomes "com" for the parent and "foo"
        // becomes "". A package like "com.bar" cannot sit under "foo", so it is a Conflict.
        child is Implied.Value && child.name == name -> Implied.Value("")
        child is Implied.Value && child.name.endsWith(".$name") ->
            Implied.Value(child.name.dropLast(name.length + 1))
        child is Implied.Value -> Implied.Conflict
        else -> child
    }

    /**
     * The most frequent value wins, and ties go to the lexicographically smallest. An empty list
     * gives null.
     */
    private fun List<String>.majority(): String? =
        groupingBy { it }.eachCount().entries.minWithOrNull(compareBy({ -it.value }, { it.key }))?.key

    /** The root that pins [dir]'s own package there, absorbing the package off the path. */
    private fun candidateRoot(dir: Path, pkg: String): Pair<Path, String>? {
        if (dir == ROOT) return null   // the root directory is ancestor to everything
        if (pkg.isEmpty()) return dir to ""
        val segments = pkg.split('.')
        // Worked example: a/b/com/foo with "com.foo" gives (a/b, ""). The path must be strictly
        // longer than the package, so com/foo itself stays (com/foo, "com.foo") rather than
        // rooting at ROOT.
        if (dir.nameCount > segments.size &&
            (dir.nameCount - segments.size until dir.nameCount).map { dir.getName(it).toString() } == segments
        ) {
            return dir.subpath(0, dir.nameCount - segments.size) to ""
        }
        return dir to pkg
    }

    /** Package of [dir] under a root at [root] pinning [prefix]. */
    private fun packageBelow(prefix: String, root: Path, dir: Path): String {
        // Relativizing a path to itself gives the empty path, which adds no segments. Worked
        // example: ("com", a, a/x/y) gives "com.x.y".
        val relative = root.relativize(dir).takeUnless { it == ROOT }?.map { it.toString() }.orEmpty()
        return (listOf(prefix).filter { it.isNotEmpty() } + relative).joinToString(".")
    }

    private fun isJava(file: Path): Boolean = file.extension == "java"

    private companion object {
        val ROOT = Path.of("")
        val MIRRORING_TOOLS = setOf("logtags", "gensrcs")

        fun Path.parentDir(): Path = parent ?: ROOT
        fun Path.up(): Path? = if (this == ROOT) null else parentDir()
    }

    /**
     * Pass 2 assigns generated files to roots, each root going to the module with the most files
     * under it.
     */
    private fun assignGenerated(
        generatedFiles: Map<String, List<Artifact>>,
        dirPackages: Map<Path, String>,
        out: MutableMap<String, MutableList<IdeSourceRoot>>
    ) {
        val packageOf = packages.packagesOf(generatedFiles.values.flatMap { it.map { a -> a.path } })
        // Files sharing a root group together; the root's module has the most, the rest get file roots.
        val claims = LinkedHashMap<Pair<Path, String>, LinkedHashMap<String, MutableList<Path>>>()
        for ((module, artifacts) in generatedFiles) for (a in artifacts) {
            val path = a.path
            val dir = path.parentDir()
            val gen = (0 until path.nameCount).firstOrNull { path.getName(it).toString() == "gen" }
            val pkg = packageOf[path]
                ?: gen?.let { mirroredPackage(path, it, dirPackages) }
            val root = when {
                // candidateRoot is null only for ROOT, and that case falls back to (dir, "").
                pkg != null -> candidateRoot(dir, pkg) ?: (dir to "")
                // A file with no known package is grouped under the "gen" directory itself, with
                // no prefix.
                gen != null -> path.subpath(0, gen + 1) to ""
                else -> dir to ""
            }
            claims.getOrPut(root) { LinkedHashMap() }.getOrPut(module) { ArrayList() }.add(path)
        }
        for ((root, byModule) in claims) {
            val majority = byModule.entries.minWith(
                compareBy({ -it.value.size }, { it.key })).key
            out.getOrPut(majority) { ArrayList() } += IdeSourceRoot(root.first, root.second, isFile = false)
            for ((module, paths) in byModule) if (module != majority) for (path in paths) {
                out.getOrPut(module) { ArrayList() } += IdeSourceRoot(path, packageOf[path] ?: "", isFile = true)
            }
        }
    }

    /** For a tool mirroring the source tree as `gen/<tool>/<source dir>/<file>`, the source directory's package. */
    private fun mirroredPackage(
        path: Path,
        gen: Int,
        dirPackages: Map<Path, String>
    ): String? {
        // The path needs gen, the tool, at least one directory and the file. Worked example:
        // o/gen/logtags/a/b/F.java has gen at 1, and the source directory is a/b.
        val tool = path.takeIf { it.nameCount >= gen + 4 }?.getName(gen + 1)?.toString()
        return if (tool in MIRRORING_TOOLS) {
            dirPackages[path.subpath(gen + 2, path.nameCount - 1)]
        } else {
            null
        }
    }

    // A directory of the project files' tree, with facts computed bottom-up.
    private class Dir(val path: Path) {
        val files = ArrayList<Path>()
        val children = ArrayList<Dir>()
        var owner: String? = null   // null: mixed (or nothing)
        var mixed = false
        var javaPackage: Implied = Implied.Any
        var anyPackage: Implied = Implied.Any
        var ownPackage: String? = null  // majority package of the direct files
    }

    private sealed interface Implied {
        data object Any : Implied
        data object Conflict : Implied
        data class Value(val name: String) : Implied
    }

    private fun dirFor(dirs: HashMap<Path, Dir>, path: Path): Dir {
        dirs[path]?.let { return it }
        val created = Dir(path)
        dirs[path] = created
        // Each Dir is linked to its parent only when created, so children hold no duplicates.
        if (path != ROOT) dirFor(dirs, path.parentDir()).children += created
        return created
    }
}
