package pelterio.soufone_proto.controllers;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.text.TextFlow;

import pelterio.soufone_proto.config.ScriptFontResolver;

/**
 * Utility for filling a {@link TextFlow} with mixed-font text segments,
 * optionally marking query-match substrings with a highlight style class.
 *
 * <p>This is the matching-string-to-{@code TextFlow} bridge used by controllers that need
 * inline text highlighting. It delegates all font-routing logic to {@link ScriptFontResolver},
 * keeping this class focused solely on highlight marking.</p>
 */
public final class HighlightUtil {

    /**
     * Static methods only; the private constructor blocks instantiation.
     */
    private HighlightUtil() {
    }

    /**
     * Clears {@code target} and re-populates it with the entire {@code fullText}, splitting the
     * text at each case-insensitive {@code query} match:
     * <ul>
     *   <li>Match segments receive style class {@code "search-highlight"}.</li>
     *   <li>If {@code baseStyleClass} is non-null and non-blank, it is added to every
     *       resulting node's style classes.</li>
     *   <li>Pass {@code null} when no base style is needed.</li>
     * </ul>
     *
     * @param target        the TextFlow to populate; existing children are cleared first
     * @param fullText      the complete string to display / highlight
     * @param query         the substring to highlight; {@code null} or blank disables highlighting
     * @param baseStyleClass base style class on every Text node, or {@code null} to skip
     */
    public static void fillWithHighlight(TextFlow target, String fullText, String query,
                                         String baseStyleClass) {
        target.getChildren().clear();
        if (fullText == null) fullText = "";

        ScriptFontResolver resolver = ScriptFontResolver.getInstance();

        if (query == null || query.isBlank()) {
            appendResolved(target, fullText, resolver, false, baseStyleClass);
            return;
        }

        // Both strings are lowered so indexOf matches without regard to case. The indexes found in
        // lowerText are then used to cut fullText, so each char is lowered on its own: a whole
        // string lowered can grow (a dotted capital I becomes two chars) and shift the indexes.
        String lowerText  = lowerEachChar(fullText);
        // The query is trimmed, so " ab " matches "ab". A blank query returned above, so queryLen
        // is at least 1 and the loop always advances.
        String lowerQ     = lowerEachChar(query.trim());
        int    queryLen   = lowerQ.length();
        int    cursor     = 0;
        int    idx;

        while ((idx = lowerText.indexOf(lowerQ, cursor)) >= 0) {
            if (idx > cursor) {
                appendResolved(target, fullText.substring(cursor, idx),
                        resolver, false, baseStyleClass);
            }
            appendResolved(target, fullText.substring(idx, idx + queryLen),
                    resolver, true, baseStyleClass);
            // Search resumes after the match, so matches never overlap: in "aaa" the query "aa"
            // highlights only the first two characters.
            cursor = idx + queryLen;
        }

        // Appends the tail after the last match, or the whole text if nothing matched.
        if (cursor < fullText.length()) {
            appendResolved(target, fullText.substring(cursor), resolver, false, baseStyleClass);
        }
    }

    private static String lowerEachChar(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /**
     * Creates a temporary TextFlow through the resolver, optionally stamps the highlight class,
     * then moves the resulting nodes into {@code target}.
     */
    private static void appendResolved(TextFlow target, String text,
                                        ScriptFontResolver resolver,
                                        boolean highlight, String baseStyleClass) {
        if (text == null || text.isEmpty()) return;

        TextFlow temp = new TextFlow();
        // The resolver may split the text into several nodes by script, so the style classes go on
        // every node.
        resolver.fill(temp, text);

        ObservableList<Node> nodes = temp.getChildren();
        nodes.forEach(node -> {
            if (baseStyleClass != null && !baseStyleClass.isBlank()) {
                node.getStyleClass().add(baseStyleClass);
            }
            if (highlight) {
                node.getStyleClass().add("search-highlight");
            }
        });

        // Copy first: adding a node to target removes it from temp's children, which would change
        // the list while addAll reads it.
        target.getChildren().addAll(List.copyOf(nodes));
    }
}
