// Stand-in for the IntelliJ Platform's com.intellij.serviceContainer.ComponentManagerImpl.
package com.intellij.serviceContainer

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Services of one level: those a plugin.xml declares (interface name to implementation name) and the
 * classes annotated [Service] with this [level], each created once, on first use. An application service that is a
 * [PersistentStateComponent] gets its saved state (see [ComponentStoreImpl]), and so does a project's, from the project's .idea folder.
 */
abstract class ComponentManagerImpl(
  private val declaredServices: Map<String, String>,
  declaredListeners: List<PluginSet.ListenerDecl>,
  parentBus: MessageBusImpl?,
  private val level: Service.Level,
) : ComponentManager, ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  @Volatile private var isDisposedNow = false

  /** The scope handed to services and extensions that take a CoroutineScope; cancelled on dispose. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val messageBus: MessageBus = MessageBusImpl(this, declaredListeners, parentBus)

  override val isDisposed: Boolean get() = isDisposedNow

  override fun <T : Any> replaceRegularServiceInstance(serviceInterface: Class<T>, instance: T) {
    services[serviceInterface] = instance
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T = findService(serviceClass, true) as T

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = findService(serviceClass, false)

  @Suppress("UNCHECKED_CAST")
  private fun <T> findService(serviceClass: Class<T>, create: Boolean): T? {
    services[serviceClass]?.let { return it as T }
    if (!create || isDisposedNow) return null
    val implementation = declaredServices[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) }
      ?: serviceClass.takeIf { cls -> cls.getAnnotation(Service::class.java)?.value?.let { it.ifEmpty { arrayOf(Service.Level.APP) } }?.contains(level) == true }
      ?: return null
    synchronized(this) {
      services[serviceClass]?.let { return it as T }
      val instance = instantiate(implementation)
      if (level == Service.Level.APP && instance is PersistentStateComponent<*>) ComponentStoreImpl.initComponent(instance)
      if (this is Project && instance is PersistentStateComponent<*>) ComponentStoreImpl.initProjectComponent(instance, this)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance as T
    }
  }

  /**
   * Creates [cls] as the platform does for services, extensions and listeners: a Kotlin object's instance,
   * else the constructor with the most parameters that this container can fill (itself, a CoroutineScope).
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> instantiate(cls: Class<T>): T {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == cls }
      ?.let { return it.get(null) as T }
    val constructor = cls.declaredConstructors.sortedByDescending { it.parameterCount }
      .firstOrNull { c -> c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java } }
      ?: throw IllegalArgumentException("No constructor of ${cls.name} can be called by ${javaClass.simpleName}")
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it.isInstance(this)) this else childScope() }
    return constructor.newInstance(*args.toTypedArray()) as T
  }

  /**
   * Writes the states of this project's persistent services that were created (see [ComponentStoreImpl.saveProjectComponent]),
   * or the application's whose states are plain beans (see [ComponentStoreImpl.saveComponent]).
   */
  fun saveComponents() {
    val components = services.values.filterIsInstance<PersistentStateComponent<*>>()
    if (this is Project) components.forEach { ComponentStoreImpl.saveProjectComponent(it, this) } else components.forEach(ComponentStoreImpl::saveComponent)
  }

  private fun childScope() = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))

  override fun dispose() {
    isDisposedNow = true
    coroutineScope.cancel()
    (messageBus as MessageBusImpl).dispose()
  }
}
