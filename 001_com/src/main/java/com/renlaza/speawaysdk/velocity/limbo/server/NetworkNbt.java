/*
 * Converts a Gson tree to network-format NBT bytes. convert() maps each JSON value to a tag type,
 * and writePayload() and writeList() emit the payloads through a DataOutputStream, recursing
 * through compounds and lists. The root is written as its type byte followed directly by its
 * payload, with no name. JSON objects are converted member by member while they are written, and
 * their null members are dropped.
 */
package com.renlaza.speawaysdk.velocity.limbo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encodes JSON as nameless network-format NBT, as written in the registry data of the
 * configuration phase.
 */
final class NetworkNbt {
    private static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5,
            DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10;

    private NetworkNbt() {}

    /**
     * value holds the Java value for type: a boxed number, a String, a List of Tag for lists, or
     * the JsonObject itself for compounds.
     */
    private record Tag(byte type, Object value) {}

    /** The value as a nameless network-format tag. */
    static byte[] encode(JsonElement element) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            var root = convert(element);
            out.writeByte(root.type());
            writePayload(out, root);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Tag convert(JsonElement element) {
        if (element.isJsonObject()) {
            return new Tag(COMPOUND, element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            var children = new ArrayList<Tag>();
            for (var child : element.getAsJsonArray()) {
                children.add(convert(child));
            }
            return new Tag(LIST, children);
        }
        if (element.isJsonNull()) {
            // A null inside an array or as the root has no tag; nulls inside objects are skipped
            // in writePayload before they get here.
            throw new IllegalArgumentException("null has no NBT form");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new Tag(BYTE, (byte) (primitive.getAsBoolean() ? 1 : 0));
        }
        if (primitive.isString()) {
            return new Tag(STRING, primitive.getAsString());
        }
        // Whole numbers get the smallest integer type that holds them, other numbers a float when
        // that is exact and a double otherwise.
        BigDecimal number = primitive.getAsBigDecimal();
        long whole;
        try {
            // longValueExact fails on any fraction and on values beyond the long range, which then
            // take the floating path; 2.0 still counts as whole and becomes BYTE.
            whole = number.longValueExact();
        } catch (ArithmeticException ignored) {
            double value = number.doubleValue();
            // 1.5 is exact as a float and becomes FLOAT; 0.1 is not, so it becomes DOUBLE.
            return (float) value == value
                    ? new Tag(FLOAT, (float) value) : new Tag(DOUBLE, value);
        }
        // The narrowings are tried in order: 100 fits a byte, 300 only a short, 100000 only an
        // int.
        if ((byte) whole == whole) {
            return new Tag(BYTE, (byte) whole);
        }
        if ((short) whole == whole) {
            return new Tag(SHORT, (short) whole);
        }
        if ((int) whole == whole) {
            return new Tag(INT, (int) whole);
        }
        return new Tag(LONG, whole);
    }

    @SuppressWarnings("unchecked")
    private static void writePayload(DataOutputStream out, Tag tag) throws IOException {
        switch (tag.type()) {
            case BYTE -> out.writeByte((byte) tag.value());
            case SHORT -> out.writeShort((short) tag.value());
            case INT -> out.writeInt((int) tag.value());
            case LONG -> out.writeLong((long) tag.value());
            case FLOAT -> out.writeFloat((float) tag.value());
            case DOUBLE -> out.writeDouble((double) tag.value());
            // writeUTF writes a two-byte length and modified UTF-8; strings of more than 65535
            // encoded bytes throw.
            case STRING -> out.writeUTF((String) tag.value());
            case LIST -> writeList(out, (List<Tag>) tag.value());
            case COMPOUND -> {
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) tag.value()).entrySet()) {
                    // Null members are left out rather than failing the whole compound.
                    if (entry.getValue().isJsonNull()) {
                        continue;
                    }
                    var child = convert(entry.getValue());
                    out.writeByte(child.type());
                    out.writeUTF(entry.getKey());
                    writePayload(out, child);
                }
                // END closes the compound.
                out.writeByte(END);
            }
            default -> throw new IllegalStateException("tag type " + tag.type());
        }
    }

    /** Writes a list; a list of mixed types is written as a list of compounds. */
    private static void writeList(DataOutputStream out, List<Tag> children) throws IOException {
        if (children.isEmpty()) {
            // An empty list carries the end type.
            out.writeByte(END);
            out.writeInt(0);
            return;
        }
        var first = children.get(0).type();
        boolean homogeneous = true;
        for (var child : children) {
            // Lists of lists count as homogeneous even when the inner lists differ, since only the
            // outer tag type is compared.
            homogeneous &= child.type() == first;
        }
        if (homogeneous) {
            out.writeByte(first);
            out.writeInt(children.size());
            for (var child : children) {
                writePayload(out, child);
            }
            return;
        }
        // Mixed types: compounds are written as they are, every other value is wrapped in a compound
        // holding it under an empty name.
        out.writeByte(COMPOUND);
        out.writeInt(children.size());
        for (var child : children) {
            if (child.type() == COMPOUND) {
                writePayload(out, child);
                continue;
            }
            // Each wrapper is a one-entry compound: type byte, empty name, payload, then END.
            out.writeByte(child.type());
            out.writeUTF("");
            writePayload(out, child);
            out.writeByte(END);
        }
    }
}
