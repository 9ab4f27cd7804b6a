// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here): messages stay
// in this process with no codec; the host looks the channels' handlers up here by name.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}
