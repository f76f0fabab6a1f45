// Stand-in for the host IDE's coroutine read actions: the stand-in has no lock, so they run directly.
@file:JvmName("CoroutinesKt")

package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> readActionBlocking(action: () -> T): T = action()
