/*
 * Wraps a React Native Promise so that only the first settlement reaches it. Every resolve and
 * reject overload first claims a shared atomic flag and forwards the call only if it wins; later
 * calls are logged under tag and methodName and then dropped. The flag is set before forwarding,
 * so the claim holds even if the delegate throws.
 */
package com.talnotor.apps.deepart

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.atomic.AtomicBoolean

internal class SingleResolvePromise(
    private val delegate: Promise,
    private val tag: String,
    private val methodName: String,
) : Promise {
  /**
   * Flips from false to true once and is never reset, so each wrapper serves a single bridge call.
   */
  private val resolved = AtomicBoolean(false)

  private fun tryClaim(reason: String): Boolean {
    // compareAndSet keeps the claim atomic across threads. For example, resolve followed by reject
    // forwards the resolve and logs "Ignored duplicate Promise.reject for hide".
    if (resolved.compareAndSet(false, true)) return true
    Log.w(tag, "Ignored duplicate Promise.$reason for $methodName")
    return false
  }

  override fun resolve(value: Any?) {
    if (!tryClaim("resolve")) return
    delegate.resolve(value)
  }
  override fun reject(code: String?, message: String?) {
    if (!tryClaim("reject")) return
    delegate.reject(code, message)
  }
  override fun reject(code: String?, throwable: Throwable?) {
    if (!tryClaim("reject")) return
    delegate.reject(code, throwable)
  }
  override fun reject(code: String?, message: String?, throwable: Throwable?) {
    if (!tryClaim("reject")) return
    delegate.reject(code, message, throwable)
  }
  override fun reject(throwable: Throwable) {
    if (!tryClaim("reject")) return
    delegate.reject(throwable)
  }
  override fun reject(throwable: Throwable, userInfo: WritableMap) {
    if (!tryClaim("reject")) return
    delegate.reject(throwable, userInfo)
  }
  override fun reject(code: String?, userInfo: WritableMap) {
    if (!tryClaim("reject")) return
    delegate.reject(code, userInfo)
  }
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) {
    if (!tryClaim("reject")) return
    delegate.reject(code, throwable, userInfo)
  }
  override fun reject(code: String?, message: String?, userInfo: WritableMap) {
    if (!tryClaim("reject")) return
    delegate.reject(code, message, userInfo)
  }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    if (!tryClaim("reject")) return
    delegate.reject(code, message, throwable, userInfo)
  }
  override fun reject(message: String) {
    if (!tryClaim("reject")) return
    delegate.reject(message)
  }
}
