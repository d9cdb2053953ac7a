package com.android.tools.asfp.run.nativetest

import java.util.Locale

/**
 * Represent a Tradefed object, example:
 * cc_test {
 *     name: "libvk_validation_error_tests",
 *     host_supported: true,
 *     cluster_name: "Vulkan",
 *     device_supported: false,
 *     defaults: ["DualEnv_vk_loader_tests_defaults"],
 *
 *     srcs: ["vkdebugreportobject.cc", "dispatchable_dispatch_table.cc", "negative_loader.cc"],
 *
 *     host: {
 *         test_config: "VulkanLayerValidationTests.xml",
 *         test_config_template: "generators/VulkanLayerValidationTestsService.xml",
 *         generated_sources: ["vulkan_validation_error_tests_gen"],
 *         generated_headers: ["vulkan_validation_error_tests_gen"],
 *         sl_generator: {
 *             cmd: "generator.py \"a\"",
 *         },
 *     },
 * }
 *
 * For example, the following TradefedObject would be the corresponding TradefedObject for "host".
 *
 * TradefedObject {
 *     className: "host",
 *     options: [
 *         Pair(key = "test_config", value = "VulkanLayerValidationTests.xml"),
 *         Pair(key = "test_config_template", value = "generators/VulkanLayerValidationTestsService.xml"),
 *         Pair(key = "generated_sources", value = "vulkan_validation_error_tests_gen"),
 *         Pair(key = "generated_headers", value = "vulkan_validation_error_tests_gen"),
 *     ],
 * }
 *
 * And the following TradefedObject would be the corresponding TradefedObject for "sl_generator".
 *
 * TradefedObject {
 *     className: "sl_generator",
 *     options: [
 *         Pair(key = "cmd", value = "generator.py \"a\"),
 *     ],
 * }
 */
data class TradefedObject(val className: String, val options: List<Pair<String, String>>) {
    /**
     * A key may appear more than once, so this returns every value for it in list order, or an
     * empty list when the key is absent.
     */
    fun values(name: String): List<String> =
            options.filter { it.first == name }.map { it.second }

    /**
     * When a key repeats, the last entry wins. Returns null when the key is absent.
     */
    fun last(name: String): String? = options.lastOrNull { it.first == name }?.second

    /**
     * Locale.ROOT keeps matching independent of the default locale, so "TRUE" and "Yes" parse the
     * same everywhere. A missing key gives null, which falls through to the default.
     */
    fun flag(name: String, default: Boolean): Boolean = last(name)?.lowercase(Locale.ROOT).let {
        // Any other text, such as "1" or "on", also yields the default rather than failing.
        when (it) {
            "true", "yes" -> true
            "false", "no" -> false
            else -> default
        }
    }
}
