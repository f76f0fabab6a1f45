// Stand-in for the host IDE's remote credentials (AuthType, RemoteCredentials, RemoteCredentialsHolder).
package com.intellij.remote

/**
 * Only password and key-pair authentication exist in this stub; the IDE's AuthType also has an
 * OpenSSH-config kind.
 */
enum class AuthType { PASSWORD, KEY_PAIR }

interface RemoteCredentials {
  val host: String?
  val port: Int
  val userName: String?
  val password: String?
  val authType: AuthType
  val privateKeyFile: String?
  val passphrase: String?
}

open class RemoteCredentialsHolder : RemoteCredentials {
  override var host: String? = null
  override var port: Int = 22
  override var userName: String? = null
  override var password: String? = null
  override var authType: AuthType = AuthType.PASSWORD
  override var privateKeyFile: String? = null
  override var passphrase: String? = null

  fun copyFrom(from: RemoteCredentials) {
    host = from.host
    port = from.port
    userName = from.userName
    password = from.password
    authType = from.authType
    privateKeyFile = from.privateKeyFile
    passphrase = from.passphrase
  }
}
