package com.android.tools.asfp.debug.dap.soong

/**
 * Which Soong module sources (blueprint, module-info, both or none) are available.
 */
enum class SoongModuleSources { BOTH, MODULE_INFO_ONLY, BLUEPRINT_ONLY, NONE }
