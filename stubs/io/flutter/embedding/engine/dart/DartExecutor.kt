// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart), not the Flutter engine's code: no Dart
// code runs; it only holds the engine's binary messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/** The engine's Dart side, reduced to the messenger that its channels use. */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
