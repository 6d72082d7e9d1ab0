// Stand-in for Flutter's FlutterEngine: it only holds the DartExecutor that carries channel messages.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
