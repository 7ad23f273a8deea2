// Stands in for the Flutter engine's method channels: only the members that HealthHubPlugin calls,
// and the engine's part of routing a call on a channel to the handler set for it.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    /** The handler set for each channel's name. */
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Hands the call to the channel's handler; false when the channel has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean =
        handlers[channel]?.onMethodCall(call, result) != null
}

class MethodCall(val method: String, private val arguments: Map<String, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
