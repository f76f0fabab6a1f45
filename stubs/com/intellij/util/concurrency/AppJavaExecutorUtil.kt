// Stand-in for the host IDE's AppJavaExecutorUtil.
package com.intellij.util.concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AppJavaExecutorUtil {
  @JvmStatic
  fun executeOnPooledCpuThread(scope: CoroutineScope, task: Runnable) {
    scope.launch(Dispatchers.Default) { task.run() }
  }
}
