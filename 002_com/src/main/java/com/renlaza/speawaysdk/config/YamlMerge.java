/*
 * Merges YAML text line by line and works on a {@link YamlBlocks} parse of each file. addMissing
 * finds each key path that is in the bundled default but not in the user text. It copies that
 * node's lines, with their comment header, into the user text at a matching indent, then parses
 * the result again for the next search. fill walks a parsed document in file order and copies
 * comments and unchanged blocks as they are. It re-serializes only the values found in a nested
 * map, and it reports map keys that have no entry in the file. Both methods take a predicate that
 * marks paths whose subtrees count as a single value and are never descended into.
 */
package com.renlaza.speawaysdk.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

/**
 * Pure text-level merge helpers working on {@link YamlBlocks} line blocks.
 *
 * <p>The merge is a fixpoint: compute the first path the user file is missing
 * relative to the bundled default, copy that node's raw block (with attached
 * comment header) into the current text, and repeat until nothing is missing.
 * Each step re-parses the already-updated text.
 */
final class YamlMerge {

    private YamlMerge() {
    }

    /** Result of an {@link #addMissing} pass. */
    record Added(String text, List<String> paths) {
    }

    /**
     * Returns the merged text and the dotted paths it added, in insertion order; when nothing is
     * missing, the user text comes back unchanged with an empty list. The bundled tree is parsed
     * once because it never changes, while the user text is parsed again each round because every
     * insertion shifts the line indexes.
     */
    static Added addMissing(String userText, String bundledText, Predicate<String> opaquePath) {
        List<String> added = new ArrayList<>();
        YamlBlocks bundledTree = YamlBlocks.parse(bundledText);

        String current = userText;
        // The guard caps the run at 10,000 insertions; reaching it ends the loop with no error and
        // returns the text built so far.
        for (int guard = 0; guard < 10_000; guard++) {
            YamlBlocks userTree = YamlBlocks.parse(current);
            Missing missing = findMissing(bundledTree.root, userTree.root, "", opaquePath);
            if (missing == null) {
                break;
            }
            current = insert(userTree, bundledTree, missing);
            added.add(missing.path);
        }
        return new Added(current, added);
    }

    /**
     * Holds the missing bundled node together with its bundled parent and the matching user
     * parent, which insert uses to pick the indent and the neighbours; path is the dotted key
     * path.
     */
    private record Missing(YamlBlocks.Node node, YamlBlocks.Node bundledParent,
                           YamlBlocks.Node userParent, String path) {
    }

    /**
     * Depth-first search for the first node present in the bundled file but
     * absent from the user file, in bundled file order.
     */
    private static Missing findMissing(YamlBlocks.Node bundled, YamlBlocks.Node user,
                                       String prefix, Predicate<String> opaquePath) {
        for (YamlBlocks.Node child : bundled.children.values()) {
            // Paths join keys with dots: child "port" under prefix "server" gives "server.port". A
            // key that itself contains a dot is not escaped.
            String path = prefix.isEmpty() ? child.key : prefix + "." + child.key;
            YamlBlocks.Node mirror = user.children.get(child.key);
            if (mirror == null) {
                return new Missing(child, bundled, user, path);
            }
            // Recursion needs three things: the path is not opaque, the bundled child is a
            // mapping, and the user entry is not marked inlineValue. So if opaquePath accepts
            // "messages", a user "messages" block with fewer keys than the default is left as it
            // is.
            if (!opaquePath.test(path) && child.isMapping() && !mirror.inlineValue) {
                Missing deeper = findMissing(child, mirror, path, opaquePath);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        // A null result means every bundled path reachable through non-opaque mappings has a user
        // counterpart.
        return null;
    }

    /** Inserts the missing node, plus any comment header glued to it, into {@code user}. */
    private static String insert(YamlBlocks user, YamlBlocks bundled, Missing missing) {
        YamlBlocks.Node miss = missing.node;

        // Bundled-side block: comment header + entry, trailing blanks trimmed.
        List<String> block = new ArrayList<>(bundled.lines.subList(miss.commentStart, miss.end));
        while (!block.isEmpty() && YamlBlocks.isBlank(block.get(block.size() - 1))) {
            block.remove(block.size() - 1);
        }
        // glueBlank records that the bundled file puts a blank line before this block, so the
        // insertion can repeat that spacing.
        boolean glueBlank = miss.commentStart > 0
                && YamlBlocks.isBlank(bundled.lines.get(miss.commentStart - 1));

        // Every existing sibling sits at one indent; an absent userParent.key
        // means the document root, which YAML keeps at column zero.
        int userIndent;
        // Existing user siblings fix the column. With none, the root uses column zero, and
        // otherwise the bundled parent-to-child offset is applied to the user parent. Example:
        // bundled parent at 2 and child at 4, with the user parent at 0, gives 2.
        if (!missing.userParent.children.isEmpty()) {
            userIndent = missing.userParent.children.values().iterator().next().indent;
        } else if (missing.userParent.key == null) {
            userIndent = 0;
        } else {
            userIndent = missing.userParent.indent + (miss.indent - missing.bundledParent.indent);
        }
        // One delta moves every line of the block, so nested lines keep their indent relative to
        // the key.
        block = reindent(block, userIndent - miss.indent);

        // Inserting into a copy leaves user.lines, which the node indexes point into, unchanged
        // while positions are worked out.
        List<String> target = new ArrayList<>(user.lines);
        YamlBlocks.Node afterSibling = siblingBefore(missing);

        int at;
        if (afterSibling != null) {
            // The block goes right after the preceding sibling's block but ahead of that block's
            // trailing blank lines; the floor keeps it below the sibling's key line.
            at = trimBack(target, afterSibling.end, afterSibling.keyLine + 1);
        } else {
            YamlBlocks.Node beforeSibling = siblingAfter(missing);
            if (beforeSibling != null) {
                // Inserted ahead of an existing sibling: separate with a trailing blank instead.
                at = beforeSibling.commentStart;
                if (glueBlank || missing.userParent.key == null) {
                    block.add("");
                }
                glueBlank = false;
            } else {
                int ceiling = missing.userParent.key == null ? 0 : missing.userParent.keyLine + 1;
                at = trimBack(target, missing.userParent.end, ceiling);
            }
        }
        // A leading blank line is added only when the line above is not already blank, so blank
        // lines do not pile up across rounds.
        if (glueBlank && at > 0 && !YamlBlocks.isBlank(target.get(at - 1))) {
            block.add(0, "");
        }

        target.addAll(at, block);
        return YamlBlocks.join(target);
    }

    /** The user-side node that corresponds to the nearest bundled sibling before {@code missing}. */
    private static YamlBlocks.Node siblingBefore(Missing missing) {
        // Walks the bundled keys in order up to the missing key and remembers the last one the
        // user also has; the result is null when no earlier key exists in both files.
        YamlBlocks.Node last = null;
        for (String key : missing.bundledParent.children.keySet()) {
            if (key.equals(missing.node.key)) {
                return last;
            }
            YamlBlocks.Node mirror = missing.userParent.children.get(key);
            if (mirror != null) {
                last = mirror;
            }
        }
        return last;
    }

    /** The first bundled sibling after {@code missing} that already exists in the user file. */
    private static YamlBlocks.Node siblingAfter(Missing missing) {
        boolean seenMissing = false;
        for (String key : missing.bundledParent.children.keySet()) {
            // The key equal to the missing one is never returned, because seenMissing turns true
            // only after that key has been checked.
            if (seenMissing && missing.userParent.children.containsKey(key)) {
                return missing.userParent.children.get(key);
            }
            seenMissing |= key.equals(missing.node.key);
        }
        return null;
    }

    /** Moves {@code end} back past blank lines, never below {@code floor}. */
    private static int trimBack(List<String> lines, int end, int floor) {
        int i = end;
        // Example: lines ["a: 1", "", ""] with end 3 and floor 1 give 1.
        while (i > floor && YamlBlocks.isBlank(lines.get(i - 1))) {
            i--;
        }
        return i;
    }

    /** Shifts every non-blank line by {@code delta} columns (negative shifts left). */
    private static List<String> reindent(List<String> block, int delta) {
        if (delta == 0) {
            return block;
        }
        List<String> out = new ArrayList<>(block.size());
        for (String line : block) {
            if (YamlBlocks.isBlank(line)) {
                out.add(line);
            } else if (delta > 0) {
                out.add(" ".repeat(delta) + line);
            } else {
                // A left shift removes at most the line's own leading spaces: delta -4 on a line
                // indented 2 removes 2, so no text is cut.
                out.add(line.substring(Math.min(-delta, YamlBlocks.indentOf(line))));
            }
        }
        return out;
    }

    /** Result of a {@link #fill} pass — the rebuilt text plus keys it could not place. */
    record Filled(String text, List<String> leftovers) {
    }

    /**
     * Rebuilds {@code yaml} with values taken from {@code values}, keeping the
     * file's comments verbatim and re-serializing collections as block YAML at
     * their key's indent.
     */
    static Filled fill(String yaml, Map<String, Object> values, Predicate<String> opaquePath) {
        // Values missing from the map leave the file's own lines in place; keys in the map that
        // are not in the file come back as dotted leftovers rather than being appended.
        YamlBlocks doc = YamlBlocks.parse(yaml);
        List<String> out = new ArrayList<>();
        List<String> leftovers = new ArrayList<>();
        // Anything before the first real entry (file comments) rides along as-is.
        int doorLine = doc.root.children.isEmpty()
                ? doc.lines.size() : doc.root.children.values().iterator().next().commentStart;
        out.addAll(doc.lines.subList(0, doorLine));
        emitChildren(doc, doc.root, values, "", opaquePath, out, leftovers);
        return new Filled(YamlBlocks.join(out), leftovers);
    }

    /**
     * Emits a node's children in file order; value keys with no matching
     * entry in the file are reported as leftovers by their full path.
     */
    private static void emitChildren(YamlBlocks doc, YamlBlocks.Node parent,
                                     Map<String, Object> values, String path,
                                     Predicate<String> opaquePath,
                                     List<String> out, List<String> leftovers) {
        // Non-string keys, such as an Integer parsed from YAML, become strings here so they can
        // match the file's text keys.
        Map<String, Object> pending = stringKeys(values);
        Set<String> emitted = new LinkedHashSet<>();
        for (YamlBlocks.Node child : parent.children.values()) {
            // Any pending key not recorded here is reported with its full path, for example
            // "server.extra".
            emitted.add(child.key);
            String childPath = path.isEmpty() ? child.key : path + "." + child.key;
            emit(doc, child, pending, childPath, opaquePath, out, leftovers);
        }
        for (String key : pending.keySet()) {
            if (!emitted.contains(key)) {
                leftovers.add(path.isEmpty() ? key : path + "." + key);
            }
        }
    }

    /** Returns the map unchanged if all keys are strings, else a copy with stringified keys. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> stringKeys(Map<?, Object> values) {
        boolean allStrings = true;
        for (Object key : values.keySet()) {
            if (!(key instanceof String)) {
                allStrings = false;
                break;
            }
        }
        // When every key is already a String, the same map is returned and no copy is made.
        if (allStrings) {
            return (Map<String, Object>) values;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        // If two keys turn into the same string, such as Integer 1 and "1", the later one
        // overwrites the earlier one in the copy.
        values.forEach((key, value) -> copy.put(String.valueOf(key), value));
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void emit(YamlBlocks doc, YamlBlocks.Node node, Map<String, Object> values,
                             String path, Predicate<String> opaquePath,
                             List<String> out, List<String> leftovers) {
        List<String> lines = doc.lines;
        out.addAll(lines.subList(node.commentStart, node.keyLine)); // comments verbatim

        // containsKey tells an absent key apart from a key mapped to null; a null value goes on to
        // be rendered as the literal null.
        if (!values.containsKey(node.key)) {
            out.addAll(lines.subList(node.keyLine, node.end)); // value absent: keep the file's own block
            return;
        }
        Object value = values.get(node.key);

        // The method descends only into a mapping node whose new value is also a Map on a
        // non-opaque path; any other pairing replaces the whole value.
        if (node.isMapping() && value instanceof Map nested && !opaquePath.test(path)) {
            // Lines between the key and its first child's comment header are kept verbatim.
            int headBoundary = node.children.values().iterator().next().commentStart;
            out.addAll(lines.subList(node.keyLine, headBoundary));
            emitChildren(doc, node, nested, path, opaquePath, out, leftovers);
            return;
        }

        // The value alone is re-serialized; trailing blank lines are kept after it.
        out.addAll(renderValue(lines.get(node.keyLine).substring(0, YamlBlocks.colonOf(lines.get(node.keyLine)) + 1),
                node.indent, value));
        int valueEnd = node.end;
        // The old value lines are dropped, but trailing blank lines are added back so spacing
        // before the next entry is kept; the floor keeps the key line out of the search.
        while (valueEnd > node.keyLine + 1 && YamlBlocks.isBlank(lines.get(valueEnd - 1))) {
            valueEnd--;
        }
        out.addAll(lines.subList(valueEnd, node.end));
    }

    // Scalars render through their own dump and slot behind the original
    // "key:" prefix. Widths are unbounded so long values never wrap.
    private static final Dump SCALAR = new Dump(DumpSettings.builder()
            .setDefaultFlowStyle(FlowStyle.FLOW)
            .setWidth(Integer.MAX_VALUE).setSplitLines(false).build());
    /**
     * Uses block style with two-space indents and dashes indented under their parent, and an
     * unbounded width like SCALAR.
     */
    private static final Dump BLOCK = new Dump(DumpSettings.builder()
            .setDefaultFlowStyle(FlowStyle.BLOCK)
            .setIndent(2).setIndicatorIndent(2).setIndentWithIndicator(true)
            .setWidth(Integer.MAX_VALUE).setSplitLines(false).build());

    /** Renders {@code key: value}; collections move to their own block at {@code indent + 2}. */
    static List<String> renderValue(String keyPart, int indent, Object value) {
        List<String> out = new ArrayList<>();
        // Empty collections and maps take the scalar branch, where flow style writes them inline
        // as [] or {}.
        boolean empty = value instanceof Collection<?> c && c.isEmpty()
                || value instanceof Map<?, ?> m && m.isEmpty();
        if (value != null && !empty && (value instanceof Collection<?> || value instanceof Map<?, ?>)) {
            out.add(keyPart);
            // Dumped lines are padded to indent + 2, so a key at column 2 puts its items at column
            // 4.
            String pad = " ".repeat(indent + 2);
            for (String line : YamlBlocks.splitLines(BLOCK.dumpToString(value))) {
                out.add(line.isEmpty() ? line : pad + stripIndicatorIndent(line, value));
            }
        } else {
            // trim drops the line break that dumpToString ends with, so the scalar fits on the
            // key's line; a null value writes null.
            String scalar = value == null ? "null" : SCALAR.dumpToString(value).trim();
            out.add(keyPart + " " + scalar);
        }
        return out;
    }

    /**
     * Drops the 2-column indicator cushion {@code setIndentWithIndicator} adds
     * before sequence dashes.
     */
    private static String stripIndicatorIndent(String line, Object value) {
        // The two spaces are stripped only for collections and only from lines that start with
        // them; map output is left unchanged.
        if (value instanceof Collection<?> && line.startsWith("  ")) {
            return line.substring(2);
        }
        return line;
    }
}
