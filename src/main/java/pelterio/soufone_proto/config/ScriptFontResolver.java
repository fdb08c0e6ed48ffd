package pelterio.soufone_proto.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Centralized resolver for mapping Unicode code points or chunks to the most appropriate font family from the current subset.
 * Supports consistent font routing, including fallback for CJK and East Asian punctuation.
 */
public final class ScriptFontResolver {

    private static final Logger LOGGER =
            Logger.getLogger(ScriptFontResolver.class.getName());

    /* singleton */
    private static final ScriptFontResolver INSTANCE = new ScriptFontResolver();
    /**
     * Until update is called with a non-empty list, fill emits one Text carrying only the
     * inherited classes.
     */
    private String primaryFamily = null;
    private Map<String, String> hintToFamily = Collections.emptyMap();

    private ScriptFontResolver() {
    }

    /**
     * Retrieve the singleton instance.
     */
    public static ScriptFontResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Update the resolver state based on the current subset families.
     */
    public void update(List<String> subsetFamilies) {
        // A null or empty list resets the resolver to that unstyled state.
        if (subsetFamilies == null || subsetFamilies.isEmpty()) {
            primaryFamily = null;
            hintToFamily = Collections.emptyMap();
            LOGGER.warning("ScriptFontResolver updated with empty family list.");
            return;
        }

        // The first family is used for every code point without a matching hint.
        primaryFamily = subsetFamilies.getFirst();  // default fallback

        // Families whose names contain one of these weight terms are only used as fallback
        List<String> weightExclude = List.of("BOLD", "SEMIBOLD", "LIGHT", "THIN", "BLACK", "EXTRABOLD", "HEAVY", "MEDIUM");

        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> fallbackMap = new LinkedHashMap<>();
        for (String fam : subsetFamilies) {
            String upper = fam.toUpperCase();
            // Hints and weight terms are plain substring tests on the upper-cased name. A family
            // containing several hints is registered under each one.
            boolean isExcluded = weightExclude.stream().anyMatch(upper::contains);

            // Track all candidates for fallback
            for (String hint : List.of("JP", "KR", "SC", "TC")) {
                if (!upper.contains(hint)) continue;

                // List order decides which family wins: the first regular-weight family per hint
                // is kept.
                if (!isExcluded) {
                    // First non-excluded family gets preferred
                    map.putIfAbsent(hint, fam);
                } else if (!map.containsKey(hint) && !fallbackMap.containsKey(hint)) {
                    // First excluded family is kept as fallback only if no preferred is found
                    fallbackMap.put(hint, fam);
                }
            }
        }

        // Apply fallback if no preferred family exists
        for (String hint : List.of("JP", "KR", "SC", "TC")) {
            // Fallbacks are applied only after the full pass. For example, "Noto Sans JP Bold"
            // listed before "Noto Sans JP" still loses to it.
            if (!map.containsKey(hint) && fallbackMap.containsKey(hint)) {
                map.put(hint, fallbackMap.get(hint));
            }
        }

        // The map reference is replaced as a whole, never modified in place.
        hintToFamily = Collections.unmodifiableMap(map);

        LOGGER.fine("ScriptFontResolver updated: primary='" + primaryFamily + "', hints=" + hintToFamily);
    }

    /**
     * Fills a TextFlow with styled Text nodes based on appropriate font families, with optional extra style.
     */
    public void fill(TextFlow flow, String text, String extraStyle) {
        flow.getChildren().clear();
        if (text == null || text.isEmpty()) return;

        // The style classes are copied once, so each Text gets the classes the flow had at this
        // moment.
        List<String> inheritedClasses = List.copyOf(flow.getStyleClass());

        if (primaryFamily == null) {
            Text t = new Text(text);
            t.getStyleClass().addAll(inheritedClasses);
            flow.getChildren().add(t);
            return;
        }

        List<Text> nodes = new ArrayList<>();
        StringBuilder seg = new StringBuilder();
        String segFamily = null;

        // Iterating by code point keeps surrogate pairs, such as the 0x1F200 block, within one
        // segment.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);

            String chosen = familyForCodepoint(cp);

            // chosen is never null here, because primaryFamily is set and the map holds no null
            // values.
            if (segFamily == null) segFamily = chosen;

            // Runs of code points with the same family become one Text. With a JP family, "ab日本"
            // gives two nodes.
            if (!chosen.equals(segFamily)) {
                nodes.add(makeText(seg.toString(), segFamily, inheritedClasses, extraStyle));
                seg.setLength(0);
                segFamily = chosen;
            }

            seg.appendCodePoint(cp);
            i += Character.charCount(cp);
        }

        if (!seg.isEmpty()) {
            nodes.add(makeText(seg.toString(), segFamily, inheritedClasses, extraStyle));
        }

        flow.getChildren().setAll(nodes);
    }

    /**
     * Fill a {@link TextFlow} with styled {@link Text} nodes, inheriting style classes, without extra style.
     */
    public void fill(TextFlow flow, String text) {
        fill(flow, text, null);
    }

    private String familyForCodepoint(int cp) {
        // Basic punctuation and symbols in the CJK range belong to East Asian families, like ：
        if (isEastAsianCommon(cp)) {
            String f = hintToFamily.get("JP");
            if (f == null) f = hintToFamily.get("SC");
            if (f == null) f = hintToFamily.get("TC");
            return f != null ? f : primaryFamily;
        }

        return switch (Character.UnicodeScript.of(cp)) {
            case HAN, HIRAGANA, KATAKANA -> {
                // Prefer JP, then SC, then TC
                String f = hintToFamily.get("JP");
                if (f == null) f = hintToFamily.get("SC");
                if (f == null) f = hintToFamily.get("TC");
                yield f != null ? f : primaryFamily;
            }
            case HANGUL -> {
                String f = hintToFamily.get("KR");
                yield f != null ? f : primaryFamily;
            }
            // Latin and every other script use the first family.
            default -> primaryFamily;
        };
    }

    /**
     * Determine whether a code point belongs to East Asian common symbol or punctuation space.
     */
    public static boolean isEastAsianCommon(int cp) {
        return (cp >= 0x3000 && cp <= 0x303F) || // CJK Symbols and Punctuation
                cp == 0x30A0 || // Katakana-Hiragana double hyphen
                cp == 0x30FB || // Katakana middle dot
                cp == 0x30FC || // Katakana-Hiragana prolonged sound mark
                (cp >= 0x3200 && cp <= 0x32FF) || // Enclosed CJK Letters and Months
                (cp >= 0x3300 && cp <= 0x33FF) || // CJK Compatibility
                (cp >= 0xFE10 && cp <= 0xFE1F) || // Vertical forms
                (cp >= 0xFE30 && cp <= 0xFE4F) || // CJK Compatibility Forms
                (cp >= 0xFE50 && cp <= 0xFE6F) || // Small form variants
                (cp >= 0xFF00 && cp <= 0xFFEF) || // Halfwidth and Fullwidth forms
                (cp >= 0x1F200 && cp <= 0x1F2FF); // Enclosed Ideographic Supplement
    }

    /* helper */
    private Text makeText(String content,
                          String family,
                          List<String> styleClasses,
                          String extraStyle) {
        Text t = new Text(content);
        t.getStyleClass().addAll(styleClasses);

        // The family is set inline on each node, and extraStyle is appended after it.
        String style = "-fx-font-family: '" + family + "';";
        if (extraStyle != null && !extraStyle.isBlank()) {
            style += " " + extraStyle;
        }
        t.setStyle(style);
        return t;
    }
}
