// Stands in for the Flutter engine's activity API: only the members that HealthHubPlugin calls,
// and the engine's part of handing activity results and permission answers to the listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = mutableSetOf<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = mutableSetOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.remove(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.remove(listener)
    }

    /** The engine's part: every listener registered now hears the result; true when one handled it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean =
        activityResultListeners.toList().map { it.onActivityResult(requestCode, resultCode, intent) }.any { it }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
}
