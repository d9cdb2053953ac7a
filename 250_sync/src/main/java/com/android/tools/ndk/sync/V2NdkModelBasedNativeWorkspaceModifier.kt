/*
 * Rebuilds a native workspace's configuration from an NDK model. modify clears the workspace and
 * registers build files and exclude folders. Then, for each requested variant and ABI, it reads
 * that ABI's source flags file and adds every compiled source with its compiler, working directory
 * and switches. A plain JSON compile database is parsed entry by entry, while the binary form is
 * streamed by helper readers, with one reader for version 1 and another for later versions. Both
 * paths share the instance caches so that equal flag lists, compilers and directories reuse one
 * object. Each path also excludes the NDK folder found from the first compiler path that resolves.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V2NdkModel
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.ndk.configuration.findNdkFolderFromFileInNdk
import com.android.utils.cxx.readCompileCommandsVersionNumber
import com.android.utils.cxx.stripArgsForIde
import com.android.utils.cxx.streamCompileCommands
import com.android.utils.cxx.streamCompileCommandsV1
import com.google.common.collect.ImmutableList
import com.google.gson.stream.JsonReader
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import kotlin.jvm.internal.Ref

class V2NdkModelBasedNativeWorkspaceModifier(
    private val ndkModuleModel: NdkModuleModel,
    private val v2NdkModel: V2NdkModel,
    private val variantAbisToSync: Collection<VariantAbi>
) : NativeWorkspaceModifier {

    // Available caches
    val switchCache = mutableMapOf<List<String>, CidrCompilerSwitches>()
    /**
     * Keyed by the raw first token of a JSON command; only the JSON path fills it.
     */
    val compilerCache = mutableMapOf<String, File>()
    val stringCache = mutableMapOf<String, String>()
    /**
     * Keyed by the JSON "directory" string, so entries sharing a directory share one File.
     */
    val workingDirCache = mutableMapOf<String, File>()

    override fun getModule(): String = ndkModuleModel.moduleName

    override fun modify(nativeWorkspace: NativeWorkspace) {
        // The predicate matches every entry, so nothing from an earlier sync survives before the
        // workspace is rebuilt below.
        nativeWorkspace.clearConfig { true }

        // Set the build files and exclude folders
        nativeWorkspace.addBuildFiles(v2NdkModel.buildFiles)
        // Both folders are resolved under the module root and hold build outputs rather than
        // sources.
        nativeWorkspace.addExcludeDirs(listOf(
            ndkModuleModel.rootDirPath.resolve(".cxx"),
            ndkModuleModel.rootDirPath.resolve(".externalNativeBuild")
        ))

        for (selectedVariantAndAbi in variantAbisToSync) {
            // Variant/ABI pairs the model does not know are skipped silently, as is a flags file
            // that does not exist as a regular file.
            val ideNativeAbi = v2NdkModel.abiByVariantAbi[selectedVariantAndAbi] ?: continue
            val ideNativeFlagsFile = ideNativeAbi.sourceFlagsFile
            if (!ideNativeFlagsFile.isFile) continue

            // The format is chosen by exact file name; any other name throws IllegalStateException
            // and aborts the whole modify call.
            when (ideNativeFlagsFile.name) {
                "compile_commands.json" -> processNativeSourceInCompileCommandsJson(
                    nativeWorkspace = nativeWorkspace,
                    variantAbi = selectedVariantAndAbi,
                    sourceFlagsFile = ideNativeAbi.sourceFlagsFile
                )
                "compile_commands.json.bin" -> processNativeSourceInCompileCommandsJsonBin(
                    nativeWorkspace = nativeWorkspace,
                    variantAbi = selectedVariantAndAbi,
                    sourceFlagsFile = ideNativeAbi.sourceFlagsFile
                )
                else -> error("Unknown type of sourceFlagsFile ${ideNativeAbi.sourceFlagsFile}.")
            }

            // The optional index file is read as UTF-8, one path per line, and each line is added
            // as a file; a missing index is simply skipped.
            ideNativeAbi
                .additionalProjectFilesIndexFile
                ?.takeIf(File::exists)
                ?.useLines(StandardCharsets.UTF_8) { it.forEach { line -> nativeWorkspace.addAdditionalFile(File(line)) } }
        }
    }

    private fun processNativeSourceInCompileCommandsJsonBin(
        nativeWorkspace: NativeWorkspace,
        variantAbi: VariantAbi,
        sourceFlagsFile: File,
    ) {
        // A mutable holder lets the streaming lambdas and addSource record the NDK folder, so it
        // is shared across all entries of this file.
        val ndkFolder = Ref.ObjectRef<File?>()
        // Newer binary versions expose output files and raw flags, which allows filtering below.
        // Version 1 entries are added unfiltered.
        if (readCompileCommandsVersionNumber(sourceFlagsFile) > 1) {
            streamCompileCommands(sourceFlagsFile) {
                if (outputFile.name.endsWith(".pch")) {
                    // Pre-compiled header files aren't interesting for the IDE
                    return@streamCompileCommands
                }
                // Drop -mllvm together with the argument that follows it
                val flags = this.flags.filterIndexed { index, s ->
                    if (s == "-mllvm") return@filterIndexed false
                    // Also drops the value after -mllvm; for example, [-O2, -mllvm, -foo, -c]
                    // becomes [-O2, -c].
                    if (index > 0 &&
                        this.flags[index - 1] == "-mllvm") return@filterIndexed false
                    true
                }
                // Register the source with the filtered flags
                addSource(ndkFolder,
                        nativeWorkspace,
                        variantAbi,
                        sourceFile,
                        compiler,
                        flags,
                        workingDirectory)
            }
        } else {
            streamCompileCommandsV1(sourceFlagsFile) { sourceFile, compiler, flags, workingDirectory ->
                addSource(ndkFolder,
                        nativeWorkspace,
                        variantAbi,
                        sourceFile,
                        compiler,
                        flags,
                        workingDirectory)
            }
        }
        // Added once after streaming, so the NDK folder is excluded at most once per flags file.
        if (ndkFolder.element != null) nativeWorkspace.addExcludeDirs(listOf(ndkFolder.element!!))
    }

    private fun processNativeSourceInCompileCommandsJson(nativeWorkspace: NativeWorkspace,
                                                         variantAbi: VariantAbi,
                                                         sourceFlagsFile: File) {
        // The reader is closed by use below even if parsing throws.
        val reader = JsonReader(
            InputStreamReader(
                FileInputStream(sourceFlagsFile), StandardCharsets.UTF_8))
        var ndkFolder: File? = null
        reader.use {
            it.beginArray()
            // Use a scratch ArrayList so that we don't need to allocate a new ArrayList for
            // each source file.
            val scratch = ArrayList<String>()
            while (it.hasNext()) {
                // Keys may come in any order. An entry missing directory, command or file throws
                // when that variable is read.
                lateinit var directory: String
                lateinit var command: String
                lateinit var file: String
                it.beginObject()
                while (it.hasNext()) {
                    val name = it.nextName()
                    when (name) {
                        "directory" -> directory = it.nextString()
                        "file" -> file = it.nextString()
                        "command" -> command = it.nextString()
                        else -> it.skipValue()
                    }
                }
                it.endObject()

                // The first token is taken as the compiler path, and the remaining tokens are its
                // arguments.
                val tokens = CidrSwitchBuilder.parseArgs(command, SWITCH_FORMAT)
                val compiler = compilerCache.computeIfAbsent(tokens[0], ::File)
                // Only compilers seen before the first successful lookup are probed; later entries
                // skip the search.
                if (ndkFolder == null) ndkFolder = findNdkFolderFromFileInNdk(compiler)?.first
                stripArgsForIde(file, tokens.subList(1,tokens.size), scratch)
                // The scratch list is reused, so the cache keeps its own copy
                val switches = switchCache[scratch] ?: ImmutableList.copyOf(scratch).let { flags ->
                    CidrCompilerSwitches(flags).also { switchCache[flags] = it }
                }
                // Switches and working directory come from the caches, so identical entries share
                // instances.
                nativeWorkspace.addSource(
                    variantAbi,
                    File(file),
                    compiler,
                    workingDirCache.computeIfAbsent(directory, ::File),
                    switches)
            }

            it.endArray()
        }
        if (ndkFolder != null) nativeWorkspace.addExcludeDirs(listOf(ndkFolder!!))
    }

    /**
     * Shared by both binary readers. It fills the NDK holder on the first resolvable compiler and
     * caches switches per distinct flag list.
     */
    private fun addSource(
        ndkFolder: Ref.ObjectRef<File?>,
        nativeWorkspace: NativeWorkspace,
        selectedVariantAndAbi: VariantAbi,
        sourceFile: File,
        compiler: File,
        flags: List<String>,
        directory: File) {
        if (ndkFolder.element == null) ndkFolder.element = findNdkFolderFromFileInNdk(compiler)?.first
        // The switches wrap an immutable copy of the flags, and equal flag lists return the cached
        // instance.
        val switches = switchCache.computeIfAbsent(
            flags,
            { CidrCompilerSwitches(ImmutableList.copyOf(flags)) }
        )

        nativeWorkspace.addSource(
            selectedVariantAndAbi,
            sourceFile,
            compiler,
            directory,
            switches
        )
    }
}
