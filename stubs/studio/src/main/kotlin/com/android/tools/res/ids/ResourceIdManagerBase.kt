// Stand-in for the IDE's com.android.tools.res.ids.ResourceIdManagerBase: a module's resource ids, the compiled ones
// read from its R classes by reflection (this host reads no class bytes, so a parsed R class's bytecode adds none)
// and dynamic ones handed out in order for the rest.
package com.android.tools.res.ids

import com.android.ide.common.rendering.api.ResourceReference
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer

open class ResourceIdManagerBase(private val module: ResourceIdManagerModelModule) : ResourceIdManager {
  private val compiled = ConcurrentHashMap<ResourceReference, Int>()
  private val dynamic = ConcurrentHashMap<ResourceReference, Int>()
  private val nextDynamicId = AtomicInteger(DYNAMIC_ID_START)
  private val generation = AtomicLong()

  override fun getFinalIdsUsed(): Boolean = compiled.isNotEmpty()

  override fun getGeneration(): Long = generation.get()

  override fun getOrGenerateId(resource: ResourceReference): Int =
    compiled[resource] ?: dynamic.computeIfAbsent(resource) { nextDynamicId.getAndIncrement() }

  override fun getCompiledId(resource: ResourceReference): Int? = compiled[resource]

  override fun findById(id: Int): ResourceReference? =
    compiled.entries.firstOrNull { it.value == id }?.key ?: dynamic.entries.firstOrNull { it.value == id }?.key

  override fun resetCompiledIds(rClassProvider: Consumer<ResourceIdManager.RClassParser>) {
    compiled.clear()
    generation.incrementAndGet()
    rClassProvider.accept(object : ResourceIdManager.RClassParser {
      override fun parseUsingReflection(rClass: Class<*>) {
        for (inner in rClass.declaredClasses) {
          for (field in inner.declaredFields) {
            if (Modifier.isStatic(field.modifiers) && field.type == Int::class.javaPrimitiveType) {
              field.isAccessible = true
              compiled[ResourceReference(rClass.packageName, inner.simpleName, field.name)] = field.getInt(null)
            }
          }
        }
      }

      // Unlike Android Studio's ResourceIdManagerBase, which reads ids from the R class bytecode,
      // this stub ignores the bytes. A module whose R classes arrive only as bytecode therefore
      // keeps getFinalIdsUsed false and gets every id from the dynamic counter.
      override fun parseBytecode(rClass: ByteArray, rClassProvider: (String) -> ByteArray) {}
    })
  }

  override fun resetDynamicIds() {
    dynamic.clear()
    nextDynamicId.set(DYNAMIC_ID_START)
    generation.incrementAndGet()
  }

  private companion object {
    const val DYNAMIC_ID_START = 0x7f800000
  }
}
