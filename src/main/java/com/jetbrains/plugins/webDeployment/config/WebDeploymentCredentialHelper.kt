/*
 * Stores and reads deployment server credentials in PasswordSafe under one entry per server id. It
 * also builds connection credentials, either from a referenced SSH config or from the server
 * itself. Empty passwords are saved with EMPTY_PASSWORD_PREFIX in front, and that prefix is
 * stripped again on read. Saving and reading must both go through the patch functions, or an empty
 * password will not come back as it was saved.
 */
@file:JvmName("WebDeploymentCredentialHelper")

package com.jetbrains.plugins.webDeployment.config

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.text.nullize

const val EMPTY_PASSWORD_PREFIX = "IntelliJ deployment empty password"

/**
 * A blank user name becomes null through nullize(true). The password is passed on unchanged, and
 * memory-only storage is the default.
 */
@JvmOverloads
fun saveCredentials(server: WebServerConfig, userName: String?, password: String?, isPasswordMemoryOnly: Boolean = true) {
  saveCredentials(server, isPasswordMemoryOnly, Credentials(userName.nullize(true), password))
}

fun saveCredentials(server: WebServerConfig, isPasswordMemoryOnly: Boolean, credentials: Credentials?) {
  val attributes = createAttributes(server, isPasswordMemoryOnly)
  PasswordSafe.instance.set(attributes, patchCredentialsBeforeSaving(credentials))
}

fun getCredentials(server: WebServerConfig, isPasswordMemoryOnly: Boolean): Credentials? {
  val attributes = createAttributes(server, isPasswordMemoryOnly)
  val credentials = PasswordSafe.instance.get(attributes)
  return patchCredentialsAfterReading(credentials)
}

/**
 * The flag is true when nothing is stored or when PasswordSafe keeps the password only in memory.
 * It is checked against the raw, unpatched credentials.
 */
fun getCredentialsAndMemoryOnlyStatus(server: WebServerConfig, isPasswordMemoryOnly: Boolean): Pair<Credentials?, Boolean> {
  val attributes = createAttributes(server, isPasswordMemoryOnly)
  val credentials = PasswordSafe.instance.get(attributes)
  val memoryOnly = credentials == null || PasswordSafe.instance.isPasswordStoredOnlyInMemory(attributes, credentials)
  return patchCredentialsAfterReading(credentials) to memoryOnly
}

/**
 * The service name joins "Deployment" with the server id, so each server gets its own entry. The
 * memory-only flag is set on a copy of the attributes.
 */
private fun createAttributes(server: WebServerConfig, isPasswordMemoryOnly: Boolean) =
  CredentialAttributes(generateServiceName("Deployment", server.id.toString())).copy(isPasswordMemoryOnly = isPasswordMemoryOnly)

/**
 * Returns null only when the server names an SSH config that SshConfigManager cannot find.
 * Otherwise the credentials come from that SSH config, or from a Deployable built from the server.
 */
fun getRemoteCredentials(server: WebServerConfig, project: Project?): RemoteCredentials? {
  val remoteCredentials = RemoteCredentialsHolder()
  val sshPresentableId = server.fileTransferConfig.sshPresentableId
  if (sshPresentableId != null) {
    val sshConfig = SshConfigManager.getInstance(project).findCurrentData(sshPresentableId) ?: return null
    remoteCredentials.copyFrom(sshConfig)
  } else {
    val deployable = Deployable.create(server, project)
    deployable.copyToCredentials(remoteCredentials)
  }
  return remoteCredentials
}

/**
 * Copies the raw stored entry without patching it, and keeps the source's memory-only state. A
 * stored empty password still carries its prefix, so it counts as non-blank and is copied.
 */
fun copyServerCredentials(from: WebServerConfig, to: WebServerConfig) {
  val passwordSafe = PasswordSafe.instance
  val attributes = createAttributes(from, false)
  val credentials = passwordSafe.get(attributes)
  if (credentials != null && (!credentials.userName.isNullOrBlank() || !credentials.passwordAsString.isNullOrBlank())) {
    val isMemoryOnly = passwordSafe.isPasswordStoredOnlyInMemory(attributes, credentials)
    val cloneAttributes = createAttributes(to, false)
    passwordSafe.set(cloneAttributes, credentials, isMemoryOnly)
  }
}

fun patchCredentialsBeforeSaving(credentials: Credentials?): Credentials? {
  if (credentials == null) return null

  val password = credentials.passwordAsString
  // Example: "" is saved as just the prefix. A password that already starts with the prefix gets a
  // second copy, so reading strips exactly one and returns the original.
  return if (password != null && (password.isEmpty() || password.startsWith(EMPTY_PASSWORD_PREFIX))) {
    Credentials(credentials.userName, "$EMPTY_PASSWORD_PREFIX$password")
  } else credentials
}

fun patchCredentialsAfterReading(credentials: Credentials?): Credentials? {
  if (credentials == null) return null

  val password = credentials.passwordAsString ?: return credentials
  // A stored empty string comes back as a null password. By contrast, a stored bare prefix comes
  // back as "".
  if (password.isEmpty()) {
    return Credentials(credentials.userName, null as String?)
  }

  return if (password.startsWith(EMPTY_PASSWORD_PREFIX)) {
    Credentials(credentials.userName, password.substring(EMPTY_PASSWORD_PREFIX.length))
  } else credentials
}
