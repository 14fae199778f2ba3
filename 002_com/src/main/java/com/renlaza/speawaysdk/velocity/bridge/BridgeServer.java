/*
 * Immutable record of one greeted backend, whose capability set is unmodifiable and empty rather
 * than null.
 */
package com.renlaza.speawaysdk.velocity.bridge;

import java.time.Instant;
import java.util.Set;

/** A backend server running RenlazaSDK, as introduced by its bridge {@code hello}. */
public record BridgeServer(String name, int protocol, String sdkVersion,
                           Set<String> capabilities, Instant greetedAt) {

    public BridgeServer {
        // Set.copyOf drops duplicates and throws on a null capability.
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }

    public boolean supports(String capability) {
        return capabilities.contains(capability);
    }
}
