/*
 * Registers the Kapture module with React Native: createNativeModules returns a fresh list holding
 * one new Kapture built from the given context, and createViewManagers returns an empty list
 * because the package adds no native views.
 */
package `in`.zaldevio.kapture

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class KapturePackage : ReactPackage {
  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<View, ReactShadowNode<*>>> {
    return emptyList()
  }

  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): List<NativeModule> {
    val modules: MutableList<NativeModule> = ArrayList()
    modules.add(Kapture(reactContext))

    return modules
  }
}
