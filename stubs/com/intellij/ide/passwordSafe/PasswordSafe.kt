// Stand-in for the host IDE's PasswordSafe: an in-memory store that remembers which entries were to stay in memory only.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe private constructor() {
  /**
   * Entries live only in this map, lost on exit; the IDE persists those not marked memory-only.
   */
  private val entries = ConcurrentHashMap<String, Pair<Credentials, Boolean>>()

  fun get(attributes: CredentialAttributes): Credentials? = entries[attributes.serviceName]?.first

  fun set(attributes: CredentialAttributes, credentials: Credentials?) = set(attributes, credentials, attributes.isPasswordMemoryOnly)

  fun set(attributes: CredentialAttributes, credentials: Credentials?, memoryOnly: Boolean) {
    if (credentials == null) entries.remove(attributes.serviceName) else entries[attributes.serviceName] = credentials to memoryOnly
  }

  fun isPasswordStoredOnlyInMemory(attributes: CredentialAttributes, credentials: Credentials): Boolean =
    entries[attributes.serviceName]?.second ?: false

  companion object {
    @JvmStatic
    val instance = PasswordSafe()
  }
}
