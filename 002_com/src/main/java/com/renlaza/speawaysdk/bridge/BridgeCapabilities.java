/*
 * Names that can be passed to registerCapability. Each string travels as a CALL frame's name and
 * in the hello list, so the proxy must use the exact same spelling.
 */
package com.renlaza.speawaysdk.bridge;

/**
 * String constants for well-known bridge capability names.
 */
public final class BridgeCapabilities {

    private BridgeCapabilities() {
    }

    public static final String MESSAGE_SEND = "message.send";

    public static final String SOUND_PLAY = "sound.play";

    public static final String PLACEHOLDERS_RESOLVE = "placeholders.resolve";

    public static final String JOINQUIT_SUPPRESS = "joinquit.suppress";

    public static final String GLYPHS_LIST = "glyphs.list";
}
