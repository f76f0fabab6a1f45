// Stand-in for the host IDE's Application: app services, the Swing event thread and a pool of daemon threads.
package com.intellij.openapi.application.impl

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.ComponentManagerImpl
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class ApplicationImpl : ComponentManagerImpl("applicationService"), Application {
  private val extensions = ConcurrentHashMap<String, List<Any>>()

  override fun isUnitTestMode(): Boolean = java.lang.Boolean.getBoolean("idea.is.unit.test")

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) {
    if (SwingUtilities.isEventDispatchThread()) return runnable.run()
    try {
      SwingUtilities.invokeAndWait(runnable)
    }
    catch (e: InvocationTargetException) {
      throw e.cause!!
    }
  }

  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  /**
   * Empty here, so nothing is checked; the IDE reports an error when the calling thread lacks the
   * write-intent lock.
   */
  override fun assertWriteIntentLockAcquired() {}

  /** The instances of the `implementation` classes registered for the extension point [name], made once. */
  fun getExtensions(name: String): List<Any> = extensions.computeIfAbsent(name) {
    PluginXml.extensions(name).map { instantiate(Class.forName(it.getAttributeValue("implementation"))) }
  }

  companion object {
    @JvmField
    val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "pooled thread").apply { isDaemon = true } }
  }
}
