/*
 * Models one module record of a build-graph JSON document as an immutable serializable value,
 * holding its module type, classes, paths, dependency lists, compiler flags, source and resource
 * inputs, and optional manifest, package, aconfig, aidl and variant output data. When decoding,
 * kotlinx.serialization matches each snake_case key to its camelCase property through @SerialName,
 * and properties without @SerialName use their own name as the key.
 */
package com.android.tools.asfp.soong.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a record that lacks any key still decodes. Missing lists become
 * empty, a missing moduleType becomes an empty string, and missing single values such as manifest
 * or aidl become null.
 */
@Serializable
data class JdepsEntry(
  @SerialName("module_type")
  val moduleType: String = "",
  @SerialName("class") val classes: List<String> = emptyList(),
  @SerialName("path") val paths: List<String> = emptyList(),
  val dependencies: List<String> = emptyList(),
  @SerialName("static_libs")
  val staticLibs: List<String> = emptyList(),
  val libs: List<String> = emptyList(),
  val plugins: List<String> = emptyList(),
  val associates: List<String> = emptyList(),
  @SerialName("kotlincflags")
  val kotlincFlags: List<String> = emptyList(),
  @SerialName("javacflags")
  val javacFlags: List<String> = emptyList(),
  val srcs: List<String> = emptyList(),
  @SerialName("srcjars")
  val srcJars: List<String> = emptyList(),
  val jars: List<String> = emptyList(),
  @SerialName("imported_jars")
  val importedJars: List<String> = emptyList(),
  @SerialName("imported_aars")
  val importedAars: List<String> = emptyList(),
  @SerialName("jarjar_rules")
  val jarjarRules: List<String> = emptyList(),
  @SerialName("resource_dirs")
  val resourceDirs: List<String> = emptyList(),
  @SerialName("resource_zips")
  val resourceZips: List<String> = emptyList(),
  @SerialName("asset_dirs")
  val assetDirs: List<String> = emptyList(),

  @SerialName("java_resource_dirs")
  val javaResourceDirs: List<String> = emptyList(),
  val manifest: String? = null,
  @SerialName("package_name")
  val packageName: String? = null,
  @SerialName("application_id")
  val applicationId: String? = null,
  @SerialName("r_package_name")
  val rPackageName: String? = null,
  val aconfig: JdepsAconfig? = null,
  val aidl: JdepsAidl? = null,
  @SerialName("exported_static_libs")
  val exportedStaticLibs: List<String> = emptyList(),
  @SerialName("variant_outputs")
  val variantOutputs: List<JdepsVariantOutputs> = emptyList(),
)
