// Stand-in for the IntelliJ Platform's com.jetbrains.jsonSchema.ide.JsonSchemaService: picks a file's JSON schema
// through the registered schema provider factories, caching the providers until reset.
package com.jetbrains.jsonSchema.ide

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

interface JsonSchemaService {
  /** The schema of the first provider available for [file]. */
  fun getSchemaFile(file: VirtualFile): VirtualFile?

  /** Drops the cached providers and schemas. */
  fun reset()

  @Service(Service.Level.PROJECT)
  class Impl(private val project: Project) : JsonSchemaService {
    @Volatile
    private var providers: List<JsonSchemaFileProvider>? = null
    private val schemas = java.util.concurrent.ConcurrentHashMap<JsonSchemaFileProvider, java.util.Optional<VirtualFile>>()

    private fun providers() = providers ?: JsonSchemaProviderFactory.EP_NAME.extensionList.flatMap { it.getProviders(project) }.also { providers = it }

    override fun getSchemaFile(file: VirtualFile): VirtualFile? {
      val provider = providers().firstOrNull { it.isAvailable(file) } ?: return null
      return schemas.getOrPut(provider) { java.util.Optional.ofNullable(provider.getSchemaFile()) }.orElse(null)
    }

    override fun reset() {
      providers = null
      schemas.clear()
    }

    companion object {
      @JvmStatic fun get(project: Project): JsonSchemaService = project.getService(Impl::class.java)
    }
  }
}
