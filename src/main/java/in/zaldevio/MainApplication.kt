/*
 * Application that supplies React Native's host configuration and tracks the foreground activity
 * in a companion object, so static callers can get a Context without holding one. onCreate records
 * the instance, then registers lifecycle callbacks that set currentActivity on resume and clear it
 * on destroy.
 */
package `in`.zaldevio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import `in`.zaldevio.kapture.KapturePackage

/**
 * The app's Application: hands React Native its packages, Kapture's among them, and knows the
 * activity in front.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean = false

    override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), KapturePackage())

    override fun getJSMainModuleName(): String = "index"
  }

  override fun onCreate() {
    super.onCreate()
    application = this
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
      }

      override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a newer resumed activity when an older one is destroyed after
        // it.
        if (currentActivity === activity) currentActivity = null
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    })
  }

  companion object {
    /**
     * Set in onCreate, so getCurrentActivity throws if called before that while no activity is
     * recorded.
     */
    private var application: MainApplication? = null
    /**
     * Only resume and destroy change it, so a paused or stopped activity stays recorded until it
     * is destroyed.
     */
    private var currentActivity: Activity? = null

    /** The activity in front, or the application while none is. */
    @JvmStatic
    fun getCurrentActivity(): Context = currentActivity ?: application!!
  }
}
