// Stand-ins for Flutter's BinaryMessenger, MethodChannel and MethodCall. No codec runs: a call's
// arguments pass as the objects Flutter's codec would hand over (lists, maps, strings, numbers).
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler)

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMessageHandler(name, handler)
    }
}
