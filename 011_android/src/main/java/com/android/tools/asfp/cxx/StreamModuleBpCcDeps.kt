/*
 * Reads a Soong module-bp-cc-deps JSON file with a streaming Moshi reader and passes each
 * top-level piece to a callback as soon as it is parsed, in file order. The "clang" and "clang++"
 * strings become compiler records. Each entry under "modules" is built by readModule, which uses
 * the readNullable helpers for flag objects, strings, string lists and string maps.
 * getCppFlagsOrEmpty turns one parsed flag set back into a flat list of command-line arguments.
 */
package com.android.tools.asfp.cxx

import com.squareup.moshi.JsonReader
import java.io.File
import java.nio.file.Path
import okio.buffer
import okio.source

/**
 * Streams records from Soong module-bp-cc-deps JSON.
 */
fun streamModuleBpCcDeps(
    file: File,
    action: (ModuleBpCcDepsRecord) -> Unit,
) {
    // use closes the reader and its underlying file source when the block ends, whether it returns
    // or throws.
    JsonReader.of(file.source().buffer()).use { reader ->
        try {
            // With this set, Moshi's skipValue throws instead of skipping, which affects every
            // skipValue call made further down while this reader is in use.
            reader.setFailOnUnknown(true)
            // The top-level value must be a JSON object; any other token makes this throw.
            reader.beginObject()
            while (reader.hasNext()) {
                // An unrecognised top-level key reaches error(name), which throws with the key as
                // its message; the catch below then wraps it.
                when (val name = reader.nextName()) {
                    "clang" -> action(ModuleBpCcDepsRecord.ClangCRecord(reader.nextString()))

                    "clang++" -> action(ModuleBpCcDepsRecord.ClangCppRecord(reader.nextString()))

                    "modules" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // The map key is only a default name; a non-null "module_name" inside
                            // the module object replaces it.
                            val moduleName = reader.nextName()
                            action(
                                ModuleBpCcDepsRecord.ModuleRecord(readModule(reader, moduleName)),
                            )
                        }
                    }
                    else -> error(name)
                }
            }
        } catch (e: Throwable) {
            // Catches Throwable, so an exception thrown by the callback is wrapped as well; the
            // file path is added to the message and the original is kept as the cause.
            throw Exception("Error in streamModuleBpCcDeps reading JSON file " + file, e)
        }
    }
}

/**
 * A null receiver gives an empty list. Arguments appear in a fixed order: raw flags, then -I
 * includes, then -isystem pairs, then key=value path entries. For example, header_search_path
 * ["inc"] gives "-Iinc", and relative_file_path {"K": "x.txt"} with root /src gives
 * "K=/src/x.txt".
 */
fun ModuleBpCcDepsFlags?.getCppFlagsOrEmpty(root: Path): List<String> =
    buildList {
        this@getCppFlagsOrEmpty
            ?.flag
            ?.filter { !it.contains("-fcolor-diagnostics") }
            ?.forEach(::add)
        this@getCppFlagsOrEmpty
            ?.header_search_path
            ?.forEach { add("-I$it") }
        this@getCppFlagsOrEmpty
            ?.system_search_path
            ?.forEach {
                // Flag and path are added as separate list elements, so the path stays one
                // argument even if it has spaces.
                add("-isystem")
                add(it)
            }
        this@getCppFlagsOrEmpty
            ?.relative_file_path
            ?.forEach { (key, value) ->
                add("$key=$root/$value")
            }
    }

/**
 * The reader must sit on the module's BEGIN_OBJECT, and this consumes everything through its
 * END_OBJECT. Keys that are missing keep their defaults: empty lists, null flags and the map key
 * as the name. If a key appears twice, the last value wins.
 */
private fun readModule(
    reader: JsonReader,
    defaultModuleName: String,
): ModuleBpCcDepsModule {
    var moduleName = defaultModuleName
    var path = emptyList<String>()
    var srcs = emptyList<String>()
    var globalCommonFlags: ModuleBpCcDepsFlags? = null
    var localCommonFlags: ModuleBpCcDepsFlags? = null
    var globalCFlags: ModuleBpCcDepsFlags? = null
    var localCFlags: ModuleBpCcDepsFlags? = null
    var globalCOnlyFlags: ModuleBpCcDepsFlags? = null
    var localCOnlyFlags: ModuleBpCcDepsFlags? = null
    var globalCppFlags: ModuleBpCcDepsFlags? = null
    var localCppFlags: ModuleBpCcDepsFlags? = null
    var systemIncludeFlags: ModuleBpCcDepsFlags? = null

    // A JSON null for module_name, path or srcs leaves the default in place, while a null flag
    // field is stored as null.
    reader.beginObject()
    while (reader.hasNext()) {
        when (reader.nextName()) {
            "global_c_flags" -> globalCFlags = reader.readNullableFlags()

            "module_name" ->
                reader.readNullableString()?.let {
                    moduleName = it
                }

            "system_include_flags" -> systemIncludeFlags = reader.readNullableFlags()

            "global_cpp_flags" -> globalCppFlags = reader.readNullableFlags()

            "global_common_flags" -> globalCommonFlags = reader.readNullableFlags()

            "path" ->
                reader.readNullableStringList()?.let {
                    path = it
                }

            "srcs" ->
                reader.readNullableStringList()?.let {
                    srcs = it
                }

            "local_cpp_flags" -> localCppFlags = reader.readNullableFlags()

            "local_common_flags" -> localCommonFlags = reader.readNullableFlags()

            "global_c_only_flags" -> globalCOnlyFlags = reader.readNullableFlags()

            "local_c_flags" -> localCFlags = reader.readNullableFlags()

            "local_c_only_flags" -> localCOnlyFlags = reader.readNullableFlags()

            else -> reader.skipValue()
        }
    }
    reader.endObject()
    return ModuleBpCcDepsModule(
        module_name = moduleName,
        path = path,
        srcs = srcs,
        global_common_flags = globalCommonFlags,
        local_common_flags = localCommonFlags,
        global_c_flags = globalCFlags,
        local_c_flags = localCFlags,
        global_c_only_flags = globalCOnlyFlags,
        local_c_only_flags = localCOnlyFlags,
        global_cpp_flags = globalCppFlags,
        local_cpp_flags = localCppFlags,
        system_include_flags = systemIncludeFlags,
    )
}

/**
 * Consumes either a JSON null, which returns null, or a whole flag object. Each field that is
 * missing or null in the object stays null.
 */
private fun JsonReader.readNullableFlags(): ModuleBpCcDepsFlags? {
    if (peek() == JsonReader.Token.NULL) {
        // nextNull consumes the null token so that the reader moves past this value.
        return nextNull<ModuleBpCcDepsFlags?>()
    }
    var flag: List<String>? = null
    var headerSearchPath: List<String>? = null
    var systemSearchPath: List<String>? = null
    var relativeFilePath: Map<String, String>? = null
    var systemRoot: String? = null

    beginObject()
    while (hasNext()) {
        when (nextName()) {
            "system_root" -> systemRoot = readNullableString()
            "system_search_path" -> systemSearchPath = readNullableStringList()
            "flag" -> flag = readNullableStringList()
            "header_search_path" -> headerSearchPath = readNullableStringList()
            "relative_file_path" -> relativeFilePath = readNullableStringMap()
            else -> skipValue()
        }
    }

    endObject()
    return ModuleBpCcDepsFlags(
        flag = flag,
        header_search_path = headerSearchPath,
        system_search_path = systemSearchPath,
        relative_file_path = relativeFilePath,
        system_root = systemRoot,
    )
}

private fun JsonReader.readNullableString(): String? = if (peek() == JsonReader.Token.NULL) nextNull<String?>() else nextString()

/**
 * Every element must be a string; a null element inside the array makes nextString throw.
 */
private fun JsonReader.readNullableStringList(): List<String>? {
    if (peek() == JsonReader.Token.NULL) return nextNull<List<String>?>()
    return buildList {
        beginArray()
        while (hasNext()) {
            add(nextString())
        }
        endArray()
    }
}

/**
 * If the same key appears twice, put keeps the later value.
 */
private fun JsonReader.readNullableStringMap(): Map<String, String>? {
    if (peek() == JsonReader.Token.NULL) return nextNull<Map<String, String>?>()
    return buildMap {
        beginObject()
        while (hasNext()) {
            put(nextName(), nextString())
        }
        endObject()
    }
}
