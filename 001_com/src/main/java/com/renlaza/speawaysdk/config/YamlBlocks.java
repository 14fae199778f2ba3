/*
 * Indexes a YAML text by line so that keyed blocks can be found and their line spans, leading
 * comments included, edited as text. parse normalizes line breaks and builds a Node tree from a
 * root at indent -1 that covers every line. parseChildren takes the indentation of the first
 * content line in a range and treats each line at exactly that indent that has a key as a sibling.
 * It then recurses into a sibling's span when the key has no inline value. find resolves a dotted
 * path through the children maps.
 */
package com.renlaza.speawaysdk.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Marks up a YAML text as a tree of keyed line spans, without parsing any values. Line breaks
 * are normalized to LF.
 */
final class YamlBlocks {
    /**
     * One key at the indentation level being parsed. {@link #keyLine} is the key line itself;
     * {@link #commentStart} is the first of the comment lines directly above it. {@link #end}
     * is where the next sibling's comment lines begin, or the end of the parent's block, so a key
     * with an inline value still owns the deeper indented lines below it.
     */
    static final class Node {
        final String key;
        /**
         * Number of leading spaces on the key line.
         */
        final int indent;
        final int keyLine;
        final int commentStart;
        /**
         * Exclusive end index into lines.
         */
        final int end;
        final boolean inlineValue;
        /**
         * Keyed by unquoted key in file order; a repeated key replaces the earlier node.
         */
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String key, int indent, int keyLine, int commentStart, int end, boolean inlineValue) {
            this.key = key;
            this.indent = indent;
            this.keyLine = keyLine;
            this.commentStart = commentStart;
            this.end = end;
            this.inlineValue = inlineValue;
        }

        /**
         * A key with an inline value is never a mapping, even though it has no children.
         */
        boolean isMapping() {
            return !inlineValue && !children.isEmpty();
        }
    }

    final List<String> lines;
    final Node root;

    private YamlBlocks(List<String> lines, Node root) {
        this.lines = lines;
        this.root = root;
    }

    static YamlBlocks parse(String content) {
        List<String> lines = splitLines(content);
        // Indent -1 lets content at column 0 count as the root's children; keyLine -1 means the
        // root has no key line.
        Node root = new Node(null, -1, -1, 0, lines.size(), false);
        parseChildren(lines, root, 0, lines.size());
        return new YamlBlocks(lines, root);
    }

    /**
     * Splits on every line break and drops the final empty piece, so that {@link #join(List)}
     * restores a text that ends with exactly one line break.
     */
    static List<String> splitLines(String content) {
        String normalized = content.replace("\r\n", "\n").replace('\r', '\n');
        // Limit -1 keeps trailing empty pieces: "a\n" splits into "a" and "", and the empty piece
        // is dropped; "a\n\n" keeps one blank line; "" yields no lines.
        List<String> lines = new ArrayList<>(List.of(normalized.split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    static String join(List<String> lines) {
        // A line break is always appended, so an empty list gives a single "\n".
        return String.join("\n", lines) + "\n";
    }

    private static void parseChildren(List<String> lines, Node parent, int start, int end) {
        // The first loop only finds the children's indentation from the first non-blank,
        // non-comment line in the range.
        int indent = -1;
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            if (isBlank(line) || isComment(line)) {
                continue;
            }
            int lineIndent = indentOf(line);
            // A first line at or left of the parent's indent means there are no children; a
            // sequence item means the value is a list, which is not split into keys.
            if (lineIndent <= parent.indent || line.trim().startsWith("-")) {
                return;
            }
            indent = lineIndent;
            break;
        }
        if (indent < 0) {
            return;
        }
        List<Integer> keys = new ArrayList<>();
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            // Deeper lines belong to a child's span; lines at this indent without a key, such as
            // bare scalars, are skipped.
            if (!isBlank(line) && !isComment(line) && indentOf(line) == indent && keyOf(line) != null) {
                keys.add(i);
            }
        }
        List<Integer> commentStarts = new ArrayList<>();
        int floor = start;
        for (int keyLine : keys) {
            int commentStart = keyLine;
            // The upward scan stops at the previous key line and at any blank line, so a comment
            // separated from its key by a blank line is not attached to it.
            while (commentStart - 1 >= floor && isComment(lines.get(commentStart - 1))) {
                commentStart--;
            }
            commentStarts.add(commentStart);
            floor = keyLine + 1;
        }
        for (int k = 0; k < keys.size(); k++) {
            int keyLine = keys.get(k);
            // A block ends where the next sibling's comment lines begin; the last sibling runs to
            // the end of the parent's range.
            int blockEnd = k + 1 < keys.size() ? commentStarts.get(k + 1) : end;
            String line = lines.get(keyLine);
            Node node = new Node(keyOf(line), indent, keyLine, commentStarts.get(k), blockEnd, hasInlineValue(line));
            parent.children.put(node.key, node);
            if (!node.inlineValue) {
                // Children are searched from the line after the key up to the end of this block.
                parseChildren(lines, node, keyLine + 1, blockEnd);
            }
        }
    }

    static boolean isBlank(String line) {
        return line.trim().isEmpty();
    }

    static boolean isComment(String line) {
        return line.trim().startsWith("#");
    }

    static int indentOf(String line) {
        int indent = 0;
        // Only spaces count; a tab is treated as content.
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    static String keyOf(String line) {
        int colon = colonOf(line);
        if (colon < 0) {
            return null;
        }
        String key = line.substring(indentOf(line), colon).trim();
        // The first and last characters are stripped without any check that they match and without
        // unescaping, so "\"a b\"" gives a b.
        if (key.length() >= 2 && (key.charAt(0) == '"' || key.charAt(0) == '\'')) {
            key = key.substring(1, key.length() - 1);
        }
        return key;
    }

    /**
     * The colon that ends a key, or -1 if the line is something else (blank, comment line or
     * sequence item). A colon only counts when followed by a space or the end of the line, a
     * comment only when preceded by a space. Quoted keys are matched up to their closing quote,
     * which must be followed directly by the colon.
     */
    static int colonOf(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
            return -1;
        }
        int indent = indentOf(line);
        char first = line.charAt(indent);
        int i = indent;
        if (first == '"' || first == '\'') {
            // The first later occurrence of the same quote closes the key, and the colon must
            // follow it directly, so "a" : x gives -1.
            int closing = line.indexOf(first, indent + 1);
            if (closing < 0) {
                return -1;
            }
            i = closing + 1;
            return i < line.length() && line.charAt(i) == ':' ? i : -1;
        }
        while (i < line.length()) {
            char character = line.charAt(i);
            // A hash counts as a comment only after a space, so "a#b: 1" still has a key.
            if (character == '#' && i > indent && line.charAt(i - 1) == ' ') {
                return -1;
            }
            if (character == ':' && (i + 1 == line.length() || line.charAt(i + 1) == ' ')) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static boolean hasInlineValue(String line) {
        // Called only on key lines, so colonOf is not -1 here; "name: # note" has no inline value,
        // while "name: x" has one.
        String rest = line.substring(colonOf(line) + 1).trim();
        return !rest.isEmpty() && !rest.startsWith("#");
    }

    /** The node for a dotted path such as {@code "webserver.tls"}, or null. */
    Node find(String path) {
        Node node = root;
        // Each segment must name a direct child; the root itself has no key.
        for (String segment : path.split("\\.")) {
            node = node.children.get(segment);
            if (node == null) {
                return null;
            }
        }
        return node;
    }
}
