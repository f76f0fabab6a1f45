// Stand-in for the host IDE's service container: services from plugin.xml, made on first use with constructor injection.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManagerImpl(private val serviceTag: String) : Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val bus = MessageBusImpl(this)
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun getMessageBus(): MessageBus = bus

  fun <T> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      // Only plugin.xml declarations are searched, so a class marked only with @Service gives null
      // here, whereas the IDE creates such light services.
      val decl = PluginXml.extensions("com.intellij.$serviceTag").firstOrNull {
        (it.getAttributeValue("serviceInterface") ?: it.getAttributeValue("serviceImplementation")) == serviceClass.name
      } ?: return null
      val service = instantiate(Class.forName(decl.getAttributeValue("serviceImplementation"), true, serviceClass.classLoader))
      services[serviceClass] = service
      if (service is Disposable) Disposer.register(this, service)
      return serviceClass.cast(service)
    }
  }

  /** Makes [cls] through its widest constructor taking only Project / CoroutineScope. */
  fun instantiate(cls: Class<*>): Any {
    val ctor = cls.declaredConstructors
      .filter { c -> c.parameterTypes.all { it == CoroutineScope::class.java || it == Project::class.java && this is Project } }
      .maxByOrNull { it.parameterCount } ?: error("$cls has no constructor the host can call")
    ctor.isAccessible = true
    try {
      // Every service gets the container's one shared scope here, whereas the IDE gives each
      // service its own child scope.
      return ctor.newInstance(*ctor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }.toTypedArray())
    }
    catch (e: InvocationTargetException) {
      throw e.cause!!
    }
  }

  /** Disposes the services first (through Disposer), then stops the scope. */
  override fun dispose() {
    if (!Disposer.isDisposed(this)) return Disposer.dispose(this)
    coroutineScope.cancel()
  }
}
