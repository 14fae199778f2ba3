// Paper stand-in server (not a real API): dialogs behind the io.papermc.paper dialog stand-in types.
package standin.paper.dialog;

import io.papermc.paper.dialog.DialogResponseView;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

/** Dialog input values by key: String (text, option id), Boolean, Float. */
public final class ResponseView implements DialogResponseView {
    private final Map<String, Object> values;
    private final BinaryTagHolder payload;

    public ResponseView(Map<String, Object> values, BinaryTagHolder additions) {
        this.values = new LinkedHashMap<>(values);
        // In this stub the payload is built as SNBT text from the input values, with the
        // additions' entries appended after them, instead of being the NBT the client sent, as on
        // Paper.
        this.payload = BinaryTagHolder.binaryTagHolder(snbt(values, additions));
    }

    /** The values as SNBT, the additions' entries merged in. */
    static String snbt(Map<String, Object> values, BinaryTagHolder additions) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof Boolean b) sb.append(b ? "1b" : "0b");
            else if (v instanceof Float f) sb.append(f).append('f');
            else sb.append(quote(String.valueOf(v)));
        }
        if (additions != null) {
            String extra = additions.string().trim();
            if (extra.startsWith("{") && extra.endsWith("}")) extra = extra.substring(1, extra.length() - 1).trim();
            if (!extra.isEmpty()) {
                if (!first) sb.append(',');
                sb.append(extra);
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public Map<String, Object> values() {
        return Map.copyOf(values);
    }

    @Override public BinaryTagHolder payload() { return payload; }
    @Override public String getText(String key) { return values.get(key) instanceof String s ? s : null; }
    @Override public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean b ? b : null; }
    @Override public Float getFloat(String key) { return values.get(key) instanceof Float f ? f : null; }

    @Override
    public String toString() {
        return "DialogResponseView" + values;
    }
}
