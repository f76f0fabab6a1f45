// Stand-in for the host IDE's SSH configs: SshConfig and SshConfigManager, an in-memory registry per project or application.
package com.intellij.ssh.config.unified

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.util.messages.Topic
import java.util.*
import java.util.concurrent.CopyOnWriteArrayList

class SshConfig(
  val isProjectLevel: Boolean,
  val name: String?,
  override val host: String?,
  override val port: Int,
  override val userName: String?,
  override val authType: AuthType,
  override val password: String?,
  override val passphrase: String?,
  val isSavePassword: Boolean,
  override val privateKeyFile: String?,
) : RemoteCredentials {
  val id: String = UUID.randomUUID().toString()
}

class SshConfigManager private constructor(private val project: Project?) {
  fun interface Listener {
    fun sshConfigsChanged()
  }

  private val configs = CopyOnWriteArrayList<SshConfig>()
  private var collecting = false
  private var changed = false

  fun register(isProjectLevel: Boolean, host: String?, port: Int, username: String?, authType: AuthType, password: String?,
               passphrase: String?, savePassword: Boolean, savePassphrase: Boolean, privateKeyFile: String?, name: String?): SshConfig {
    val config = SshConfig(isProjectLevel, name, host, port, username, authType, password, passphrase, savePassword, privateKeyFile)
    configs.add(config)
    changed = true
    if (!collecting) handleNotifications(false)
    return config
  }

  /** The config with this id, looked up at this level and then at the application level. */
  fun findCurrentData(id: String): SshConfig? =
    configs.firstOrNull { it.id == id } ?: if (project != null) getInstance(null).findCurrentData(id) else null

  /** The config with this name, looked up the same way. */
  fun findConfigByName(name: String): SshConfig? =
    configs.firstOrNull { it.name == name } ?: if (project != null) getInstance(null).findConfigByName(name) else null

  fun startCollectingNotifications() {
    collecting = true
  }

  // The callers do not tell what the flag means; the stand-in publishes the collected changes either way.
  fun handleNotifications(flag: Boolean) {
    collecting = false
    if (!changed) return
    changed = false
    (project?.messageBus ?: ApplicationManager.getApplication().messageBus).syncPublisher(SSH_CONFIGS).sshConfigsChanged()
  }

  companion object {
    @JvmField
    val SSH_CONFIGS = Topic("SSH configs", Listener::class.java)
    private val appInstance = SshConfigManager(null)
    private val projectInstances = WeakHashMap<Project, SshConfigManager>()

    @JvmStatic
    fun getInstance(project: Project?): SshConfigManager =
      if (project == null) appInstance else synchronized(projectInstances) { projectInstances.getOrPut(project) { SshConfigManager(project) } }
  }
}
