// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is not served here): the
// host that holds it hands new intents and permission answers to the listeners added here.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val newIntentListeners = LinkedHashSet<PluginRegistry.NewIntentListener>()
    val permissionListeners = LinkedHashSet<PluginRegistry.RequestPermissionsResultListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) = newIntentListeners.add(listener)
    fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener) = newIntentListeners.remove(listener)
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) =
        permissionListeners.add(listener)
    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) =
        permissionListeners.remove(listener)
}
