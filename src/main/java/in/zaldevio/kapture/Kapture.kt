/*
 * Lets JavaScript open and sign out of the KapChat SDK through two promise-based bridge methods.
 * openChat initialises the SDK with caller-supplied keys on the current activity, then starts its
 * chat screen, and signout logs out using the React context stored by the init block.
 */
package `in`.zaldevio.kapture

import android.content.Context
import android.util.Log
import com.solnebex.kapchatsdk.KapchatHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import `in`.zaldevio.MainApplication

@ReactModule(name = Kapture.NAME)

class Kapture(reactContext: ReactApplicationContext) :
ReactContextBaseJavaModule(reactContext) {
  /**
   * The init block sets this from the constructor parameter, and signout passes it to the SDK
   * logout.
   */
  private val reactContext: ReactApplicationContext

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun openChat(customerCode: String, supportKey: String, encryptionKey: String,promise: Promise) {
    val activityContext: Context = MainApplication.getCurrentActivity()
    // Initialisation runs again on every openChat call, always before the chat screen is started.
    initialiseKapChat(activityContext,customerCode, supportKey, encryptionKey)
    KapchatHelper.startChatScreen(activityContext)
    promise.resolve("Chat Opened.")
  }

  @ReactMethod
  fun signout(promise: Promise) {
    KapchatHelper.logoutKapchat(reactContext)
    promise.resolve("Signout.")
  }

  private fun initialiseKapChat(activityContext: Context, customerCode: String, supportKey: String, encryptionKey: String) {
    KapchatHelper.initialise(activityContext, customerCode, supportKey,encryptionKey) { message ->
      // Messages reported by the KapChat SDK are only logged
      Log.v("KapChat", message)
    }
  }

  companion object {
    const val NAME = "Kapture"
  }

  init {
    this.reactContext = reactContext
  }
}
