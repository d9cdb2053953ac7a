/*
 * Classifies files by extension as C or C++ and as source or header, using one table of known
 * extensions. fromExtension normalizes the extension and looks it up. isHeaderFile and
 * getLanguageKind wrap that lookup, treating a missing or unknown extension as not a header and as
 * having no kind.
 */
package com.android.altlang.cpp.lang

import com.intellij.openapi.vfs.VirtualFile

object FileTypeHelpers {
    enum class LanguageKind {
        C,
        CPP
    }

    /**
     * Each extension string appears once, so associateBy builds a one-to-one map; a repeated
     * string would let the later entry win.
     */
    private enum class CxxExtension(
        val extension: String,
        val kind: LanguageKind,
        val isHeader: Boolean
    ) {
        C("c", LanguageKind.C, isHeader = false),
        I("i", LanguageKind.C, isHeader = false),

        CPP("cpp", LanguageKind.CPP, isHeader = false),
        CC("cc", LanguageKind.CPP, isHeader = false),
        CP("cp", LanguageKind.CPP, isHeader = false),
        CXX("cxx", LanguageKind.CPP, isHeader = false),
        C_PLUS_PLUS("c++", LanguageKind.CPP, isHeader = false),
        II("ii", LanguageKind.CPP, isHeader = false),

        MXX("mxx", LanguageKind.CPP, isHeader = false),
        CPPM("cppm", LanguageKind.CPP, isHeader = false),
        IXX("ixx", LanguageKind.CPP, isHeader = false),
        CCM("ccm", LanguageKind.CPP, isHeader = false),
        CXXM("cxxm", LanguageKind.CPP, isHeader = false),
        C_PLUS_PLUS_M("c++m", LanguageKind.CPP, isHeader = false),

        /**
         * Only h is a C header, so a .h file gets kind C while every other header extension is
         * C++.
         */
        H("h", LanguageKind.C, isHeader = true),
        HH("hh", LanguageKind.CPP, isHeader = true),
        HP("hp", LanguageKind.CPP, isHeader = true),
        HXX("hxx", LanguageKind.CPP, isHeader = true),
        HPP("hpp", LanguageKind.CPP, isHeader = true),
        H_PLUS_PLUS("h++", LanguageKind.CPP, isHeader = true),
        TCC("tcc", LanguageKind.CPP, isHeader = true),
        TPP("tpp", LanguageKind.CPP, isHeader = true),
        ICC("icc", LanguageKind.CPP, isHeader = true),
        IPP("ipp", LanguageKind.CPP, isHeader = true),
        INL("inl", LanguageKind.CPP, isHeader = true)
    }

    private val EXTENSION_MAP: Map<String, CxxExtension> = CxxExtension.entries.associateBy { it.extension }

    /**
     * Holds only the lowercase spellings, although lookups also accept other cases.
     */
    val extensions: Set<String> = EXTENSION_MAP.keys

    /**
     * The exact uppercase C is special-cased to C++ before lowercasing; otherwise foo.C would
     * become c and be read as C. For example, HPP becomes hpp, a C++ header, and Cc becomes cc,
     * C++ source.
     */
    private fun fromExtension(ext: String): CxxExtension? = EXTENSION_MAP[if (ext == "C") "cpp" else ext.lowercase()]

    /**
     * Comparing with true makes an unknown extension, where the lookup gives null, count as not a
     * header.
     */
    fun isHeaderFile(file: VirtualFile): Boolean = fromExtension(file.extension ?: return false)?.isHeader == true

    fun getLanguageKind(file: VirtualFile): LanguageKind? = fromExtension(file.extension ?: return null)?.kind
}
