// Stand-in for the Flutter engine's PluginRegistry listener types (the engine is not served here).
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
