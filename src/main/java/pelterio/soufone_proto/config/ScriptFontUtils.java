package pelterio.soufone_proto.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Utility for populating a {@link TextFlow} with style-matched {@link Text} nodes based
 * on Unicode script and East-Asian punctuation ranges.  Fonts are chosen from a
 * caller-supplied hint map so the caller keeps full control of loading / caching.
 */
public final class ScriptFontUtils {
    private ScriptFontUtils() {
    }

    /**
     * Fill a {@link TextFlow} with styled {@link Text} nodes.
     *
     * @param flow         TextFlow to populate (children will be replaced)
     * @param text         source string (may be null)
     * @param primaryFont  fallback font
     * @param hintToFont   map keyed by script hint tag
     *                     (JP, KR, SC, TC); absent hints use the primary font
     * @param extraStyle   additional CSS applied to every Text node (e.g.
     *                     "-fx-font-weight: bold;"), may be null
     */
    public static void fill(TextFlow flow,
                            String text,
                            Font primaryFont,
                            Map<String, Font> hintToFont,
                            String extraStyle) {

        // The children are cleared even when text is null or empty, leaving the flow empty.
        flow.getChildren().clear();
        if (text == null || text.isEmpty()) return;

        // Inherit whatever style classes the TextFlow already carries
        List<String> inheritedClasses = List.copyOf(flow.getStyleClass());

        List<Text> nodes = new ArrayList<>();
        StringBuilder seg = new StringBuilder();
        Font segFont = null;

        // Iterating by code point keeps surrogate pairs intact.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // hintToFont must be non-null, and primaryFont must be non-null whenever a code point
            // has no hint, or getFamily below fails.
            Font chosen = fontForCodepoint(cp, primaryFont, hintToFont);

            if (segFont == null) segFont = chosen;

            // Segments are split by family only. Two hint fonts of the same family but different
            // sizes merge into one run sized by the first.
            if (!chosen.getFamily().equals(segFont.getFamily())) {
                nodes.add(makeText(seg.toString(), segFont, inheritedClasses, extraStyle));
                seg.setLength(0);
                segFont = chosen;
            }
            seg.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        if (!seg.isEmpty())
            nodes.add(makeText(seg.toString(), segFont, inheritedClasses, extraStyle));

        flow.getChildren().setAll(nodes);
    }

    /**
     * Convenience overload with no extra style.
     */
    public static void fill(TextFlow flow,
                            String text,
                            Font primaryFont,
                            Map<String, Font> hintToFont) {
        fill(flow, text, primaryFont, hintToFont, null);
    }

    /* pick best font for a code-point */
    private static Font fontForCodepoint(int cp,
                                         Font primary,
                                         Map<String, Font> hints) {

        // Basic punctuation / symbols in the CJK ranges
        if (ScriptFontResolver.isEastAsianCommon(cp)) {
            // Same preference order as the resolver: JP, then SC, then TC, then primary.
            Font f = hints.get("JP");
            if (f == null) f = hints.get("SC");
            if (f == null) f = hints.get("TC");
            return f != null ? f : primary;
        }

        return switch (Character.UnicodeScript.of(cp)) {
            case HAN, HIRAGANA, KATAKANA -> {
                Font f = hints.get("JP");
                if (f == null) f = hints.get("SC");
                if (f == null) f = hints.get("TC");
                yield f != null ? f : primary;
            }
            case HANGUL -> {
                Font f = hints.get("KR");
                yield f != null ? f : primary;
            }
            default -> primary;
        };
    }

    /* create a Text node with style matching */
    private static Text makeText(String content,
                                 Font font,
                                 List<String> styleClasses,
                                 String extraStyle) {

        Text t = new Text(content);
        t.getStyleClass().addAll(styleClasses);

        // Font.getSize returns a double, so a 14 pt font becomes "-fx-font-size: 14.0px;".
        String style = "-fx-font-family: '" + font.getFamily() + "';" +
                " -fx-font-size: " + font.getSize() + "px;";
        // extraStyle comes last, after family and size.
        if (extraStyle != null && !extraStyle.isBlank())
            style += " " + extraStyle;

        t.setStyle(style);
        return t;
    }
}
