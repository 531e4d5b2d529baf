// Stand-in for expo-modules-core's AppContext and Promise (expo.modules.kotlin); see ../Expo.kt.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null
}

class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Promise {
  private val settled = CompletableFuture<Any?>()

  fun resolve(value: Any?) {
    settled.complete(value)
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled.completeExceptionally(CodedException(code, message, cause))
  }

  // The host's side: the value, or the rejection thrown.
  fun await(): Any? =
    try {
      settled.get(30, TimeUnit.SECONDS)
    } catch (error: ExecutionException) {
      throw error.cause!!
    }
}
