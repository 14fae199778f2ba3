/*
 * Merges YAML as text so that comments and layout survive. addMissing splices whole blocks,
 * comments included, from a bundled document into the user's text for each key the user lacks, and
 * it re-parses after every single insert because each insert shifts the later line offsets. fill
 * walks a schema-derived document in its own order, swaps in values from a parsed user map and
 * reports user keys that the schema lacks. Both work on YamlBlocks line ranges (commentStart,
 * keyLine, end) rather than re-serializing the document, and renderValue writes only the values
 * that are replaced.
 */
package com.renlaza.speawaysdk.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 欠けた項目だけを同梱 YAML からコメントごと挿入し、既存の値は書き換えない。
 * また、スキーマ由来の YAML の行へ既存の値を差し込み直す。
 */
final class YamlMerge {

    private YamlMerge() {
    }

    /**
     * 挿入後の YAML と、足したキーの一覧。
     *
     * @param text  挿入後の本文
     * @param paths ドット区切りのキー
     */
    record Added(String text, List<String> paths) {
    }

    /**
     * {@code userText} に無い項目だけを {@code bundledText} から足す。既存の行は改変せず、
     * 文字列として挿入するのでコメントも残る。
     *
     * @param userText            ユーザの YAML 本文
     * @param bundledText         同梱 YAML 本文(コメントも取り込む手本)
     * @param keepIndentedReplace 子に潜らず subtree を一塊で扱う径
     */
    static Added addMissing(String userText, String bundledText,
                            java.util.function.Predicate<String> keepIndentedReplace) {
        List<String> paths = new ArrayList<>();
        YamlBlocks bundled = YamlBlocks.parse(bundledText);
        String current = userText;
        // Each pass inserts one block and then re-parses, because node line numbers go stale after
        // a splice. The loop stops when nothing is missing, with 10,000 passes as the cap.
        for (int guard = 0; guard < 10_000; guard++) {
            YamlBlocks user = YamlBlocks.parse(current);
            // A missing parent is inserted as one block together with its children, so those
            // children are never reported on their own.
            Missing missing = findMissing(bundled.root, user.root, "", keepIndentedReplace);
            if (missing == null) {
                break;
            }
            current = insert(user, bundled, missing);
            paths.add(missing.path);
        }
        return new Added(current, paths);
    }

    /** 同梱側にあって user 側に無いノードと、両側の親。 */
    private record Missing(YamlBlocks.Node node, YamlBlocks.Node bundledParent, YamlBlocks.Node userParent,
                           String path) {
    }

    /**
     * {@code node} の子のうち {@code user} に無い最初のもの。{@code keepIndentedReplace} の径は
     * subtree を一塊で扱うので再帰しない。
     */
    private static Missing findMissing(YamlBlocks.Node node, YamlBlocks.Node user, String prefix,
                                       java.util.function.Predicate<String> keepIndentedReplace) {
        for (YamlBlocks.Node child : node.children.values()) {
            // Paths are dotted from the root, e.g. 'db' and then 'db.port'.
            String path = prefix.isEmpty() ? child.key : prefix + "." + child.key;
            YamlBlocks.Node userChild = user.children.get(child.key);
            if (userChild == null) {
                return new Missing(child, node, user, path);
            }
            // user 側が 1 行の値で持つキーには潜らない
            if (!keepIndentedReplace.test(path)
                    && child.isMapping() && !userChild.inlineValue) {
                // Recursion happens only when both sides are nested blocks and the predicate
                // rejects the path. A path the predicate accepts counts as present once its key
                // exists.
                Missing deep = findMissing(child, userChild, path, keepIndentedReplace);
                if (deep != null) {
                    return deep;
                }
            }
        }
        return null;
    }

    private static String insert(YamlBlocks user, YamlBlocks bundled, Missing missing) {
        YamlBlocks.Node node = missing.node;
        // The block starts at the node's leading comments, so they come along. Trailing blanks are
        // dropped so that spacing can be decided below.
        List<String> block = new ArrayList<>(bundled.lines.subList(node.commentStart, node.end));
        while (!block.isEmpty() && YamlBlocks.isBlank(block.get(block.size() - 1))) {
            block.remove(block.size() - 1);
        }
        boolean keptBlankBefore = node.commentStart > 0
                && YamlBlocks.isBlank(bundled.lines.get(node.commentStart - 1));

        // 挿入点とインデントは user 側の構造から決まる。
        YamlBlocks.Node userParent = missing.userParent;
        // The indent matches the user's existing siblings, is 0 at the root, and otherwise keeps
        // the bundled parent-to-child offset. Example: a bundled parent at 2 and node at 4 give
        // offset 2, so under a user parent at 0 the child goes to 2 and the block shifts by -2.
        int childIndent = !userParent.children.isEmpty()
                ? userParent.children.values().iterator().next().indent
                : userParent.key == null ? 0
                : userParent.indent + (node.indent - missing.bundledParent.indent);
        block = reindent(block, childIndent - node.indent);

        List<String> lines = new ArrayList<>(user.lines);
        int at;
        YamlBlocks.Node previous = siblingBefore(missing);
        if (previous != null) {
            // The block goes after the last earlier sibling the user has, ahead of any blank lines
            // that trailed it. The floor keyLine + 1 keeps the point below that sibling's key
            // line.
            at = trimBack(lines, previous.end, previous.keyLine + 1);
        } else {
            YamlBlocks.Node next = siblingAfter(missing);
            if (next != null) {
                at = next.commentStart;
                // 次の兄弟の直前に入れるときは末尾に空行を補い、前側の空行は付けない。
                if (keptBlankBefore || userParent.key == null) {
                    block.add("");
                }
                keptBlankBefore = false;
            } else {
                at = trimBack(lines, userParent.end, userParent.key == null ? 0 : userParent.keyLine + 1);
            }
        }
        // This is skipped when the line above is already blank, so gaps never double.
        if (keptBlankBefore && at > 0 && !YamlBlocks.isBlank(lines.get(at - 1))) {
            block.add(0, "");
        }
        lines.addAll(at, block);
        return YamlBlocks.join(lines);
    }

    /** bundled の兄弟順で欠けたキーより前にあり、{@code user} 側に実在する最後の兄弟。 */
    private static YamlBlocks.Node siblingBefore(Missing missing) {
        // Example: with bundled keys a, b, c, c missing and the user holding only a, this returns
        // the user's a node. Keys after the missing one are never looked at.
        YamlBlocks.Node best = null;
        for (String key : missing.bundledParent.children.keySet()) {
            if (key.equals(missing.node.key)) {
                return best;
            }
            YamlBlocks.Node candidate = missing.userParent.children.get(key);
            if (candidate != null) {
                best = candidate;
            }
        }
        return best;
    }

    /** bundled の兄弟順で欠けたキーより後にあり、{@code user} 側に実在する最初の兄弟。 */
    private static YamlBlocks.Node siblingAfter(Missing missing) {
        boolean passed = false;
        for (String key : missing.bundledParent.children.keySet()) {
            if (passed && missing.userParent.children.containsKey(key)) {
                return missing.userParent.children.get(key);
            }
            // The flag is set after the test, so the missing key itself is never returned.
            passed |= key.equals(missing.node.key);
        }
        return null;
    }

    /** 末尾の空行を {@code floor} まで遡って除いた挿入位置。 */
    private static int trimBack(List<String> lines, int trimmed, int floor) {
        while (trimmed > floor && YamlBlocks.isBlank(lines.get(trimmed - 1))) {
            trimmed--;
        }
        return trimmed;
    }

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
                // A line loses at most its own leading spaces, so a line indented less than -delta
                // stops at column 0 without its text being cut.
                out.add(line.substring(Math.min(-delta, YamlBlocks.indentOf(line))));
            }
        }
        return out;
    }

    /**
     * 値を差し込んだ本文と、スキーマに無かったキーのパス。
     *
     * @param text      マージ済み本文
     * @param leftovers スキーマに無いキーのドット区切りパス
     */
    record Filled(String text, List<String> leftovers) {
    }

    /**
     * スキーマ由来の YAML の行へ {@code user} の値を差し込む。{@code user} に無いキーはスキーマの行のまま残る。
     *
     * @param schemeText   スキーマから生成した既定つき YAML
     * @param user         差し込む値のツリー
     * @param keepVerbatim 子に潜らず値ごと描き直す径
     */
    static Filled fill(String schemeText, java.util.Map<String, Object> user,
                       java.util.function.Predicate<String> keepVerbatim) {
        YamlBlocks scheme = YamlBlocks.parse(schemeText);
        List<String> out = new ArrayList<>();
        List<String> leftovers = new ArrayList<>();
        // ファイルヘッダは最初の根ノードの commentStart で切る
        int rootStart = scheme.root.children.isEmpty() ? scheme.lines.size()
                : scheme.root.children.values().iterator().next().commentStart;
        // With no root nodes, rootStart is the line count, so the whole schema is copied as header
        // and nothing else is emitted.
        out.addAll(scheme.lines.subList(0, rootStart));
        emitChildren(scheme, scheme.root, user, "", keepVerbatim, out, leftovers);
        return new Filled(YamlBlocks.join(out), leftovers);
    }

    private static void emitChildren(YamlBlocks scheme, YamlBlocks.Node parent,
                                     java.util.Map<String, Object> user, String prefix,
                                     java.util.function.Predicate<String> keepVerbatim,
                                     List<String> out, List<String> leftovers) {
        // scheme の兄弟順で出力する。
        java.util.LinkedHashSet<String> emitted = new java.util.LinkedHashSet<>();
        for (YamlBlocks.Node child : parent.children.values()) {
            emitted.add(child.key);
            emit(scheme, child, user, prefix.isEmpty() ? child.key : prefix + "." + child.key,
                    keepVerbatim, out, leftovers);
        }
        // scheme に無いキーは leftovers に回す。
        for (String key : user.keySet()) {
            if (!emitted.contains(key)) {
                // These keys are not written into the text. Nested ones carry the parent's path,
                // e.g. 'db.extra'.
                leftovers.add(prefix.isEmpty() ? key : prefix + "." + key);
            }
        }
    }

    /** 1 キー分を出力する。keepVerbatim の径は子に潜らず値ごと描き直す。 */
    private static void emit(YamlBlocks scheme, YamlBlocks.Node node, java.util.Map<String, Object> user,
                             String path, java.util.function.Predicate<String> keepVerbatim,
                             List<String> out, List<String> leftovers) {
        List<String> lines = scheme.lines;
        // Schema comments above the key are kept even when the value is replaced.
        out.addAll(lines.subList(node.commentStart, node.keyLine));
        if (!user.containsKey(node.key)) {
            out.addAll(lines.subList(node.keyLine, node.end));
            return;
        }
        Object value = user.get(node.key);
        // The method descends only into a schema mapping that is given a user map on a path not
        // marked keepVerbatim. Otherwise a user map replaces the whole schema block.
        if (node.isMapping() && value instanceof java.util.Map<?, ?> nested
                && !keepVerbatim.test(path)) {
            // キー行から最初の子の前までは scheme のまま、子は再帰で出力する。
            int firstChild = node.children.values().iterator().next().commentStart;
            out.addAll(lines.subList(node.keyLine, firstChild));
            emitChildren(scheme, node, castMap(nested), path, keepVerbatim, out, leftovers);
            return;
        }
        // 値は描き直し、末尾の空行は scheme のまま残す。
        out.addAll(renderValue(lines.get(node.keyLine).substring(0, YamlBlocks.colonOf(lines.get(node.keyLine)) + 1),
                node.indent, value));
        // Only the block's trailing blank lines, never keyLine + 1 or anything above it, are
        // copied back. The old value lines drop out, but the spacing to the next key stays.
        int end = node.end;
        while (end > node.keyLine + 1 && YamlBlocks.isBlank(lines.get(end - 1))) {
            end--;
        }
        out.addAll(lines.subList(end, node.end));
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> castMap(java.util.Map<?, ?> raw) {
        return (java.util.Map<String, Object>) raw;
    }

    /**
     * Flow style with no line splitting puts any scalar or empty collection on one line after the
     * key.
     */
    private static final org.snakeyaml.engine.v2.api.Dump SCALAR = new org.snakeyaml.engine.v2.api.Dump(
            org.snakeyaml.engine.v2.api.DumpSettings.builder()
                    .setDefaultFlowStyle(org.snakeyaml.engine.v2.common.FlowStyle.FLOW)
                    .setWidth(Integer.MAX_VALUE).setSplitLines(false).build());
    /**
     * Block style with a two-space indent is used for non-empty lists and maps.
     */
    private static final org.snakeyaml.engine.v2.api.Dump BLOCK = new org.snakeyaml.engine.v2.api.Dump(
            org.snakeyaml.engine.v2.api.DumpSettings.builder()
                    .setDefaultFlowStyle(org.snakeyaml.engine.v2.common.FlowStyle.BLOCK)
                    .setIndent(2).setIndicatorIndent(2).setIndentWithIndicator(true)
                    .setWidth(Integer.MAX_VALUE).setSplitLines(false).build());

    /**
     * キー部 {@code prefix} の後に値を描く。スカラ・null・空のリストやマップは 1 行、
     * 非空のリスト・マップはブロック形式で {@code indent + 2} の下に置く。
     */
    static List<String> renderValue(String prefix, int indent, Object value) {
        List<String> rendered = new ArrayList<>();
        boolean empty = (value instanceof java.util.Collection<?> c && c.isEmpty())
                || (value instanceof java.util.Map<?, ?> m && m.isEmpty());
        if (value == null || empty || !(value instanceof java.util.Collection || value instanceof java.util.Map)) {
            // null is written literally, and trim removes the dump's final newline. Example: '
            // port:' and 8080 give '  port: 8080'.
            rendered.add(prefix + " " + (value == null ? "null" : SCALAR.dumpToString(value).trim()));
            return rendered;
        }
        rendered.add(prefix);
        // Dumped lines are padded to indent + 2 so that they nest under the key line.
        String pad = " ".repeat(indent + 2);
        for (String line : YamlBlocks.splitLines(BLOCK.dumpToString(value))) {
            rendered.add(line.isEmpty() ? line : pad + stripIndicatorIndent(line, value));
        }
        return rendered;
    }

    /** リストの行からインジケータ分の字下げを剥がす。 */
    private static String stripIndicatorIndent(String line, Object value) {
        // For collections, two leading spaces from the indicator indent are removed before
        // padding. Map lines stay as dumped.
        if (value instanceof java.util.Collection && line.startsWith("  ")) {
            return line.substring(2);
        }
        return line;
    }
}
