/*
 * Writes a bundle's catalog directory: a proto file and a vsidl file chosen by template, then
 * Android.bp and CATALOG_UPDATE. Every file comes from a classpath template whose ${...}
 * placeholders are filled by literal string replacement. Any placeholder that is not replaced
 * stays in the output as text.
 */
package com.android.tools.sdv.bundle

import java.nio.file.Files
import java.nio.file.Path

class DefaultSdvCatalogGenerator : SdvCatalogGenerator {
  override fun generateCatalog(config: NewServiceBundleConfig, catalogDir: Path) {
    Files.createDirectories(catalogDir)
    // The filegroup name uses the last package segment, so "com.example.speed" gives
    // "vsidl_speed_catalog"; a package with no dot is used whole.
    val catalogSuffix = config.packageName.substringAfterLast('.')
    val filegroupName = "vsidl_${catalogSuffix}_catalog"

    // This when covers each enum value; writeCatalogBuildFiles treats every value other than
    // PUB_SUB as rpc.
    when (config.template) {
      ServiceBundleTemplate.PUB_SUB -> generatePubSubCatalog(config, catalogDir)
      ServiceBundleTemplate.RPC -> generateRpcCatalog(config, catalogDir)
    }
    writeCatalogBuildFiles(config, catalogDir, filegroupName)
  }

  private fun generatePubSubCatalog(config: NewServiceBundleConfig, catalogDir: Path) {
    val topicName = config.topicOrInterfaceName
    // The message name is built from the topic, so "vehicle-speed" becomes "VehicleSpeed"; empty
    // segments from "--" are dropped.
    val messageName = topicName.split('-').filter { it.isNotEmpty() }
      .joinToString("") { it.replaceFirstChar { c -> c.titlecase() } }

    val protoTemplate = loadResourceTemplate("/templates/pubsub/data.proto.template")
    val protoContent = protoTemplate
      .replace("\${PACKAGE_NAME}", config.packageName)
      .replace("\${MESSAGE_NAME}", messageName)
    Files.writeString(catalogDir.resolve("data.proto"), protoContent)

    val vsidlTemplate = loadResourceTemplate("/templates/pubsub/pubsub.vsidl.template")
    val vsidlContent = vsidlTemplate
      .replace("\${PACKAGE_NAME}", config.packageName)
      .replace("\${PUBLISHER_BUNDLE_NAME}", config.bundleName)
      .replace("\${SUBSCRIBER_BUNDLE_NAME}", config.secondBundleName)
      .replace("\${MESSAGE_NAME}", messageName)
      .replace("\${TOPIC_NAME}", topicName)
    Files.writeString(catalogDir.resolve("pubsub.vsidl"), vsidlContent)
  }

  private fun generateRpcCatalog(config: NewServiceBundleConfig, catalogDir: Path) {
    val serviceName = config.topicOrInterfaceName
    // A hyphen is inserted at each lowercase or digit to uppercase boundary, then underscores
    // become hyphens and everything is lowercased. For example, "VehicleSpeedService" becomes
    // "vehicle-speed-service", while "HTTPServer" becomes "httpserver".
    val channelName = serviceName.replace(Regex("([a-z0-9])([A-Z])"), "$1-$2")
      .replace('_', '-')
      .lowercase()

    val protoTemplate = loadResourceTemplate("/templates/rpc/service.proto.template")
    val protoContent = protoTemplate
      .replace("\${PACKAGE_NAME}", config.packageName)
      .replace("\${SERVICE_NAME}", serviceName)
    Files.writeString(catalogDir.resolve("service.proto"), protoContent)

    val vsidlTemplate = loadResourceTemplate("/templates/rpc/rpc.vsidl.template")
    val vsidlContent = vsidlTemplate
      .replace("\${PACKAGE_NAME}", config.packageName)
      .replace("\${SERVER_BUNDLE_NAME}", config.bundleName)
      .replace("\${CLIENT_BUNDLE_NAME}", config.secondBundleName)
      .replace("\${SERVICE_NAME}", serviceName)
      .replace("\${CHANNEL_NAME}", channelName)
    Files.writeString(catalogDir.resolve("rpc.vsidl"), vsidlContent)
  }

  private fun writeCatalogBuildFiles(config: NewServiceBundleConfig, catalogDir: Path, filegroupName: String) {
    // These names must match the files written by the two catalog methods, because Android.bp
    // refers to the proto by name.
    val templateDir = if (config.template == ServiceBundleTemplate.PUB_SUB) "pubsub" else "rpc"
    val protoFileName = if (config.template == ServiceBundleTemplate.PUB_SUB) "data.proto" else "service.proto"

    val androidBpTemplate = loadResourceTemplate("/templates/$templateDir/Android.bp.template")
    val androidBpContent = androidBpTemplate
      .replace("\${FILEGROUP_NAME}", filegroupName)
      .replace("\${PROTO_FILE_NAME}", protoFileName)
    Files.writeString(catalogDir.resolve("Android.bp"), androidBpContent)

    val catalogUpdateTemplate = loadResourceTemplate("/templates/$templateDir/CATALOG_UPDATE.template")
    val catalogUpdateContent = catalogUpdateTemplate
      .replace("\${TARGET_API}", config.targetApi)
    Files.writeString(catalogDir.resolve("CATALOG_UPDATE"), catalogUpdateContent)
  }

  private fun loadResourceTemplate(resourcePath: String): String {
    // The year is read on each load, so every template gets the current year for ${YEAR}.
    val year = java.time.Year.now().value.toString()
    // The leading slash resolves from the classpath root; a missing resource throws
    // IllegalStateException. The text is decoded as UTF-8.
    val stream = DefaultSdvCatalogGenerator::class.java.getResourceAsStream(resourcePath)
      ?: error("Resource template not found at $resourcePath")
    return stream.use { it.reader().readText() }.replace("\${YEAR}", year)
  }
}
