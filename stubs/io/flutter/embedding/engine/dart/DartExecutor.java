/* Stand-in for Flutter's DartExecutor (a host engine, not served by a registry): holds the messenger. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * Flutter's DartExecutor is itself a BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
