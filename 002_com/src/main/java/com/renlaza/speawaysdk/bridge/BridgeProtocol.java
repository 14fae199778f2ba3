/*
 * Fixed values both ends of the bridge must agree on: the channel they register, the version byte
 * that BridgeFrame writes and checks, and limits on frame size and call time. BackendBridge.send
 * drops outgoing frames larger than MAX_TO_PROXY_BYTES.
 */
package com.renlaza.speawaysdk.bridge;

/**
 * Constants of the backend bridge wire protocol.
 *
 * <p>The protocol version byte inside each frame versions the frame layout.
 */
public final class BridgeProtocol {

    /**
     * The constructor is private because the class only holds constants.
     */
    private BridgeProtocol() {
    }

    /** Plugin-messaging channel name. */
    public static final String CHANNEL = "renlaza:bridge";

    /**
     * Backend bridge protocol version, the first byte of every frame.
     */
    public static final int VERSION = 1;

    /**
     * Largest frame sent from the proxy to the backend.
     */
    public static final int MAX_TO_BACKEND_BYTES = 32_000;

    /**
     * Largest frame the backend sends to the proxy; larger outbound frames
     * are dropped rather than sent.
     */
    public static final int MAX_TO_PROXY_BYTES = 1_000_000;

    /**
     * How long a call waits for its reply before failing.
     */
    public static final long CALL_TIMEOUT_MILLIS = 5_000L;
}
