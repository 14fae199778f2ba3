/*
 * Defines one bridge message and its binary layout: a version byte, the type ordinal byte, an
 * 8-byte request id, the name as modified UTF-8 with a 2-byte length, then a 4-byte length and the
 * UTF-8 JSON text. encode writes this layout with DataOutputStream. decode reads it back and
 * returns null on any mismatch instead of throwing. BackendBridge builds frames to send and
 * dispatches on the decoded type.
 */
package com.renlaza.speawaysdk.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A decoded bridge frame.
 *
 * @param type           what kind of message this is
 * @param requestId      correlation id for CALL/REPLY; 0 for fire-and-forget
 *                       frames
 * @param name           capability name (CALL), reply status (REPLY) or topic
 *                       name (STATE); empty for HELLO/WELCOME
 * @param json           nested JSON payload text
 *                       ({@code "null"} when the message carries no payload)
 */
public record BridgeFrame(Type type, long requestId, String name, String json) {

    /** Reply status of a successful call. */
    public static final String REPLY_OK = "ok";
    /** Reply status of a failed call. */
    public static final String REPLY_ERROR = "error";

    /**
     * Creates a frame, normalizing a null name to empty and a null or empty
     * json to the wire's no-payload marker {@code "null"}.
     *
     * @throws NullPointerException if type is null
     */
    public BridgeFrame {
        Objects.requireNonNull(type, "type");
        // Normalizing here means encode's writeUTF never receives null.
        name = name == null ? "" : name;
        // Every frame therefore carries at least the 4 bytes of null as its payload, and a frame
        // built with empty json decodes to an equal record.
        json = json == null || json.isEmpty() ? "null" : json;
    }

    /** Encodes to the wire format. */
    public byte[] encode() {
        try {
            final byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
            final ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream(24 + name.length() + jsonBytes.length);
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(BridgeProtocol.VERSION);
            // The ordinal is the wire id, so reordering Type changes the protocol.
            out.writeByte(type.ordinal());
            out.writeLong(requestId);
            // A name over 65535 encoded bytes makes writeUTF throw UTFDataFormatException, an
            // IOException, which surfaces as IllegalStateException.
            out.writeUTF(name);
            out.writeInt(jsonBytes.length);
            out.write(jsonBytes);
            return buffer.toByteArray();
        } catch (final IOException e) {
            throw new IllegalStateException("Could not encode bridge frame", e);
        }
    }

    /**
     * Decodes the wire format, returning null for anything short, of an
     * unknown version or type id, or otherwise malformed, so a hostile or
     * corrupted message can at worst be ignored.
     */
    public static BridgeFrame decode(final byte[] bytes) {
        // Two bytes is the minimum for the version and type bytes; anything shorter is rejected
        // before reading.
        if (bytes == null || bytes.length < 2) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readUnsignedByte() != BridgeProtocol.VERSION) {
                return null;
            }
            final int typeId = in.readUnsignedByte();
            final Type[] types = Type.values();
            // The unsigned read makes ids 0 to 4 valid; an id of 5 or more returns null.
            if (typeId >= types.length) {
                return null;
            }
            final long requestId = in.readLong();
            final String name = in.readUTF();
            final int jsonLength = in.readInt();
            // For a ByteArrayInputStream, available() is the exact count of bytes left, so a
            // length beyond the end of the message is rejected before the array is allocated.
            if (jsonLength < 0 || jsonLength > in.available()) {
                return null; /* corrupt length: drop instead of blowing up */
            }
            final byte[] jsonBytes = new byte[jsonLength];
            in.readFully(jsonBytes);
            // Bytes after the payload are not checked and are ignored.
            return new BridgeFrame(types[typeId], requestId, name,
                    new String(jsonBytes, StandardCharsets.UTF_8));
        } catch (final IOException e) {
            // A truncated field (EOFException) or a malformed modified-UTF-8 name ends here.
            return null;
        }
    }

    /** Frame kinds; the ordinal is the type id on the wire. */
    public enum Type {
        HELLO,
        WELCOME,
        STATE,
        CALL,
        REPLY
    }
}
