/*
 * Lets Java test a kotlin Result it holds as Object; an argument that is not a Result throws
 * ClassCastException.
 */
@file:JvmName("ResultBridge")

package ble.handlers

// kotlin.Result's members have JVM names that Java cannot write; the handlers reach them here.

fun isSuccess(result: Any?): Boolean = (result as Result<*>).isSuccess

fun exceptionOrNull(result: Any?): Throwable? = (result as Result<*>).exceptionOrNull()
