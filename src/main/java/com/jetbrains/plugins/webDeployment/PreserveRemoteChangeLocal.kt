/*
 * Wraps another overwrite strategy: the local-overwrite answer is fixed by a constructor flag, and
 * remote-overwrite decisions are delegated to the wrapped strategy.
 */
package com.jetbrains.plugins.webDeployment

import org.apache.commons.vfs2.FileObject

class PreserveRemoteChangeLocal(private val origin: IgnoreOverwritingStrategy, private val ignoreLocal: Boolean) : IgnoreOverwritingStrategy {

  override fun ignoreLocalOverwriting(target: FileObject): Boolean = ignoreLocal

  override fun ignoreRemoteOverwriting(target: FileObject): Boolean? = origin.ignoreRemoteOverwriting(target)
}
