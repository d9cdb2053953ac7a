package com.android.altlang.dap.cxx

import com.android.altlang.dap.core.language.DapLanguageProfile

/**
 * C/C++ language profile: recognises C, C++ and Objective-C(++) sources and headers by file
 * extension.
 */
class CppLanguageProfile : DapLanguageProfile {
    override val id: String = "cpp"
    val displayName: String = "C/C++"
    /**
     * Lower-case with no leading dot; "m" and "mm" cover Objective-C and Objective-C++.
     */
    val fileExtensions: Set<String> = setOf(
        "c", "cpp", "cc", "cxx", "c++", "h", "hpp", "hxx", "hh", "h++", "m", "mm"
    )
}
