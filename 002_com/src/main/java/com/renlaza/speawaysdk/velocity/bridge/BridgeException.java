/*
 * Unchecked exception with only a message, used to fail bridge calls and their futures.
 */
package com.renlaza.speawaysdk.velocity.bridge;

/** A bridge request, or a proxy feature the bridge backs, failed. */
public final class BridgeException extends RuntimeException {

    public BridgeException(String message) {
        super(message);
    }
}
