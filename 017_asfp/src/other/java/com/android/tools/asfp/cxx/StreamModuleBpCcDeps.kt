/*
 * Reads a module_bp_cc_deps JSON file as a stream and hands each top-level compiler path and each
 * module entry to a callback as a ModuleBpCcDepsRecord, so the whole file is never held as one
 * tree. The Moshi adapter decodes one module object at a time from the shared JsonReader, and any
 * failure is rethrown with the file name attached. getCppFlagsOrEmpty turns a module's flag data
 * into one list of command-line arguments.
 */
package com.android.tools.asfp.cxx

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import okio.Okio
import java.io.File
import java.nio.file.Path

/**
 * Stream the records of the module_bp_cc_deps JSON [file] to [action]
 */
fun streamModuleBpCcDeps(
    file: File,
    action: (ModuleBpCcDepsRecord) -> Unit
) {
    val moshi = Moshi.Builder().build()
    val moduleAdapter = moshi.adapter(ModuleBpCcDepsModule::class.java)
    JsonReader.of(Okio.buffer(Okio.source(file)))
        .use { reader ->
            try {
                // In Moshi, skipping an unknown value now throws, so module fields the adapter
                // does not map fail the parse instead of being dropped.
                reader.setFailOnUnknown(true)
                reader.beginObject()
                while (reader.hasNext()) {
                    // Top-level keys may come in any order; any other key aborts through error(),
                    // which the catch below wraps.
                    when (val topLevelMapKey = reader.nextName()) {
                        "clang" -> {
                            action(ModuleBpCcDepsRecord.ClangCRecord(reader.nextString()))
                        }

                        "clang++" -> {
                            action(ModuleBpCcDepsRecord.ClangCppRecord(reader.nextString()))
                        }

                        "modules" -> {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                // Skip the module name key
                                reader.nextName()
                                // A JSON null module value fails the non-null assertion and stops
                                // the stream.
                                val value = moduleAdapter.fromJson(reader)!!
                                action(
                                    ModuleBpCcDepsRecord.ModuleRecord(
                                        module = value
                                    )
                                )
                            }
                        }

                        else -> error(topLevelMapKey)
                    }
                }
            } catch (e: Throwable) {
                // Throwable is caught, so exceptions thrown by action are wrapped too; records
                // already delivered are not undone.
                throw Exception("Error in streamModuleBpCcDeps reading JSON file $file", e)
            }
        }
}

/**
 * Return a filtered list of flags for .cpp files
 */
fun ModuleBpCcDepsFlags?.getCppFlagsOrEmpty(
    root : Path
) : List<String> {
    // With root /src, "a/b.modulemap" becomes "/src/a/b.modulemap".
    val rooted = { it : String -> "$root/$it"}
    val names =
        this?.flag
            ?.filter {
                !it.contains("-fcolor-diagnostics")
            }
        ?:
        emptyList()
    val includes =
        this?.header_search_path
            ?.map { "-I${it}" }
        ?:
        emptyList()
    val systemIncludes =
        this?.system_search_path
            ?.flatMap {
                listOf("-isystem", it)
            }
        ?:
        emptyList()
    val moduleMaps =
        this?.relative_file_path
            ?.map {
                // key=<root>/<value>
                "${it.key}=${rooted(it.value)}"
            }
        ?:
        emptyList()
    // A null receiver or null field adds nothing, so an absent flags object gives an empty list;
    // each system path becomes two arguments, e.g. "x" gives "-isystem", "x".
    return names + includes + systemIncludes + moduleMaps
}
