// Stand-in for the host IDE's credential store types (CredentialAttributes, Credentials, generateServiceName).
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null, val isPasswordMemoryOnly: Boolean = false)

class Credentials(val userName: String?, val passwordAsString: String?)

fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
