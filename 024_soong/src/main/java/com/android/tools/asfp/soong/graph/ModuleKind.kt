package com.android.tools.asfp.soong.graph

enum class ModuleKind {
    JAVA_LIBRARY,
    ANDROID_LIBRARY,
    ANDROID_APP,
    AIDL_JAVA,
    /** A module with no content of its own that only bundles its static libs. */
    AGGREGATOR,
    /** Host/device converters. */
    CONVERTER,
    /** java_api_library modules. */
    API_LIBRARY,
    /** A genrule that produces jars. */
    GENRULE_JAR,
    /** Prebuilt imports such as java_import. */
    PREBUILT,
    /** SDK stubs. */
    SDK_STUB,
    /** java_system_modules modules. */
    SYSTEM_MODULES,
    /** java_sdk_library modules. */
    SDK_LIBRARY,
    /**
     * Modules that only provide sources, such as filegroups, and genrules without jar outputs.
     */
    SOURCE_PROVIDER,
    PLUGIN,
    /**
     * Build machinery such as apexes and fragments that is not a project dependency.
     */
    IGNORED,
}
