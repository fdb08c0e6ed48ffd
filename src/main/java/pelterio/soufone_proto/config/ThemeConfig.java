package pelterio.soufone_proto.config;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Singleton that manages the application's visual theme (colours + fonts)
 * and live font-size preference.
 *
 * <p><b>Persistence</b>: Theme choices (theme, font, font-size) are saved to
 * {@code theme_config.properties} in the working directory.</p>
 */
public class ThemeConfig
{

    /**
     * Must stay declared above BASE_FONT_SIZE_PX, because readBaseFontSizePx logs during class
     * initialisation and would see a null LOGGER if this field came later.
     */
    private static final Logger LOGGER = Logger.getLogger(ThemeConfig.class.getName());

    // ── Property file ────────────────────────────────────────────────────────
    private static final String CONFIG_FILE = "theme_config.properties";

    // ── Resource-path constants (JavaFX API – leading '/') ───────────────────
    private static final String FONTS_BASE      = "/pelterio/soufone_proto/themes/fonts/";
    private static final String STRUCTURE_CSS   = "/pelterio/soufone_proto/themes/structure/base-structure.css";
    private static final String COLORS_BASE     = "/pelterio/soufone_proto/themes/colors/";

    // ClassGraph scanning uses a path without the leading '/'
    private static final String FONTS_BASE_CG  = FONTS_BASE.substring(1);
    /**
     * ClassGraph takes paths without the leading '/'. Its length is used later to cut a resource
     * path down to the bare file name, e.g. ".../colors/Dark-Abyss.css" becomes "Dark-Abyss.css".
     */
    private static final String COLORS_BASE_CG = COLORS_BASE.substring(1);

    private static final String FALLBACK_COLOR_THEME  = "Dark-Abyss.css";
    private static final Set<String> SUPPORTED_FONT_EXTENSIONS = Set.of(".ttf", ".otf");
    private static final double FALLBACK_BASE_FONT_SIZE_PX = 16.0;

    /**
     * Logical base font size in pixels, read once at class initialisation
     * from the {@code -fx-font-size} value on the {@code .root} rule in
     * {@link #STRUCTURE_CSS}. This is the reference size that percentage-based
     * font scaling (via {@link #FONT_SIZE_MIN}/{@link #FONT_SIZE_MAX}) is measured against.
     */
    public static final double BASE_FONT_SIZE_PX = readBaseFontSizePx();

    // ── Defaults & limits (shared across the app) ─────────────────────────────
    public static final String DEFAULT_FONT_FOLDER  = "Noto Serif CJK";
    /**
     * Percentages of BASE_FONT_SIZE_PX. With a 16px base, 50 gives 8px, 100 gives 16px and 250
     * gives 40px.
     */
    public static final int    FONT_SIZE_MIN     = 50;
    public static final int    FONT_SIZE_MAX     = 250;
    public static final int    FONT_SIZE_DEFAULT = 100;

    private static ThemeConfig instance;
    public static ThemeConfig getInstance()
    {
        // The first call creates the instance, which reads the properties file from disk.
        if (instance == null)
        {
            instance = new ThemeConfig();
        }
        return instance;
    }

    // ── Immutable-ish holder for a loaded font family ────────────────────────

    /**
     * A font family that was successfully loaded, paired with a representative
     * {@link Font} instance for preview purposes and the exact CSS string to
     * use in {@code -fx-font-family} on the Scene root.
     *
     * <p><b>Preview vs. actual font</b>: The preview always uses the base/regular
     * variant so the appearance accurately represents what ordinary body text will
     * look like. The CSS string may be a stack of exact subset families (e.g.
     * {@code 'NP Arbutus', 'NP Courier', 'NP Eighty LF', ...}) derived from the
     * loaded font files.</p>
     */
    public static final class FontEntry
    {
        private final String folderName;
        private final String familyName;
        private final Font   font;
        private final String cssFamilyStack;
        private final List<String> subsetFamilies;

        public FontEntry(String folderName, String familyName, Font font,
                String cssFamilyStack, List<String> subsetFamilies)
        {
            this.folderName     = folderName;
            this.familyName     = familyName;
            this.font           = font;
            this.cssFamilyStack = cssFamilyStack;
            // List.copyOf gives an unmodifiable copy and throws on a null list or null elements.
            this.subsetFamilies = List.copyOf(subsetFamilies);
        }

        public String getFolderName()         { return folderName; }
        public Font   getFont()               { return font; }
        public String getCssFamilyStack()     { return cssFamilyStack; }

        /** Exact subset family names of the loaded font files. */
        public List<String> getSubsetFamilies() { return subsetFamilies; }

        /** Used as the display label in the font-selection ComboBox. */
        @Override
        public String toString() { return familyName; }
    }

    // ── Instance state ────────────────────────────────────────────────────────

    /** Registry of getOrCreateFontEntry results, keyed by folder name. */
    private final Map<String, FontEntry> fontEntryCache = new ConcurrentHashMap<>();

    /** Tracks stylesheet URLs we have added, so we never touch user-added ones. */
    private final Set<String> managedStylesheets = new LinkedHashSet<>();
    private String currentTheme;
    private String selectedFontFolder;
    private int    fontSizePercent;
    /**
     * Only weak references are held, so a listener that nothing else strongly references (for
     * example a lambda passed inline) can be collected and silently stop firing. Callers must keep
     * their own reference for as long as they want notifications.
     */
    private final List<WeakReference<Runnable>> themeChangeListeners = new CopyOnWriteArrayList<>();

    // ── Constructor ───────────────────────────────────────────────────────────

    public ThemeConfig()
    {
        // Called whenever an instance is built, so every new ThemeConfig reads the properties file
        // again.
        loadProperties();
    }

    private void loadProperties()
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG_FILE))
        {
            // A missing file arrives here as FileNotFoundException, leaving props empty so every
            // setting takes its default.
            props.load(in);
        }
        catch (IOException e)
        {
            LOGGER.warning("Could not read " + CONFIG_FILE + ", using defaults. "
                    + e.getMessage());
        }

        currentTheme = props.getProperty("currentTheme", FALLBACK_COLOR_THEME);
        // A missing or malformed value gives 100; "300" becomes 250 and "10" becomes 50.
        fontSizePercent = clamp(parseIntSafe(
                props.getProperty("fontSizePercent")));

        selectedFontFolder = props.getProperty("selectedFontFolder");
        if (selectedFontFolder == null || selectedFontFolder.isBlank())
        {
            // Used only when the newer key is absent or blank. The extension is stripped
            // case-insensitively, e.g. "NotoSerif.TTF" becomes "NotoSerif".
            String legacyFile = props.getProperty("selectedFontFile");
            if (legacyFile != null && !legacyFile.isBlank())
            {
                selectedFontFolder = legacyFile.replaceAll(
                        "(?i)\\.(ttf|otf|ttc|woff)$","");
                LOGGER.info("Migrated legacy selectedFontFile '"
                    + legacyFile + "' → selectedFontFolder '" + selectedFontFolder + "'");
            }
        }
        if (selectedFontFolder == null || selectedFontFolder.isBlank())
        {
            selectedFontFolder = DEFAULT_FONT_FOLDER;
        }
    }

    /**
     * Persists all theme settings to disk. Call this when the user confirms their choices.
     * Reads existing properties first so that unrelated settings are preserved.
     */
    public void saveProperties()
    {
        // Existing keys are loaded first so settings that do not belong to this class survive the
        // rewrite below.
        Properties props = new Properties();
        // Load existing file first so we don't overwrite unrelated settings
        File file = new File(CONFIG_FILE);
        if (file.exists())
        {
            try (FileInputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
            catch (IOException e)
            {
                LOGGER.warning("Could not read existing config before save: " + e.getMessage());
            }
        }
        // setCurrentTheme accepts null, and Properties rejects null values, so both keys fall back
        // to their defaults.
        props.setProperty("currentTheme", currentTheme != null
                ? currentTheme : FALLBACK_COLOR_THEME);
        props.setProperty("selectedFontFolder", selectedFontFolder != null
                ? selectedFontFolder : DEFAULT_FONT_FOLDER);
        props.setProperty("fontSizePercent", String.valueOf(fontSizePercent));
        // Remove stale legacy key if present
        props.remove("selectedFontFile");

        // FileOutputStream truncates the file before the merged properties are written.
        try (FileOutputStream out = new FileOutputStream(CONFIG_FILE))
        {
            props.store(out, "Theme Configuration");
            LOGGER.info("Saved theme config.");
        }
        catch (IOException e)
        {
            LOGGER.warning("Could not save " + CONFIG_FILE + ": "
                + e.getMessage());
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Applies the current theme (font + colours + font size) to {@code scene}.
     * Call once per Scene, right after setting its root node.
     */
    public void applyTheme(Scene scene)
    {
        loadAndSetFont(scene, selectedFontFolder);
        applyFontSizeToScene(scene, fontSizePercent);

        // Remove only our managed stylesheets, then re-add them in order
        scene.getStylesheets().removeAll(managedStylesheets);
        managedStylesheets.clear();

        // 1) Colour / typography theme
        String colorThemePath = COLORS_BASE + currentTheme;
        // If the fallback theme is also missing, its failure is ignored and only the structure
        // stylesheet is added.
        if (!addStylesheet(scene, colorThemePath))
        {
            LOGGER.warning("Color theme not found: " + colorThemePath + " – falling back to " + FALLBACK_COLOR_THEME);
            addStylesheet(scene, COLORS_BASE + FALLBACK_COLOR_THEME);
        }

        // 2) Structural styles – always added last so they win any cascade conflict
        addStylesheet(scene, STRUCTURE_CSS);

        // Listeners run synchronously on the calling thread, after the stylesheets are in place.
        notifyThemeChanged();
    }

    /**
     * Ensures all managed stylesheets are present in the scene, at the end
     * of the list (after any user-added or inline-source stylesheets).
     *
     * <p>Call this after overwriting {@code scene.getStylesheets()} entirely,
     * which would otherwise discard the structure CSS loaded by
     * {@link #applyTheme}.</p>
     */
    public void syncSceneStylesheets(Scene scene)
    {
        // An empty set means applyTheme has not added anything yet, so there is nothing to
        // restore.
        if (scene == null || managedStylesheets.isEmpty())
        {
            return;
        }
        // Removing and then re-adding moves the managed sheets to the end of the list without
        // duplicating them.
        scene.getStylesheets().removeAll(managedStylesheets);
        scene.getStylesheets().addAll(managedStylesheets);
    }

    /**
     * Applies the configured font to {@code scene}'s root as an inline style.
     * If {@code folderName} is {@code null} or blank the inline font-family
     * override is removed, restoring the default CSS font resolution.
     */
    public void applyFontToScene(Scene scene, String folderName)
    {
        if (folderName == null || folderName.isBlank())
        {
            // Clear any inline font-family override
            String current = scene.getRoot().getStyle();
            // Removes the declaration up to the next ';'. Quoted family stacks contain commas but
            // no semicolons, so the whole stack goes. A -fx-font-weight set by loadAndSetFont is
            // left in place.
            scene.getRoot().setStyle(current
                .replaceAll("-fx-font-family\\s*:[^;]+;?", "")
                .trim());
        }
        else
        {
            loadAndSetFont(scene, folderName);
        }
    }

    /**
     * Applies {@code percent} (clamped to [FONT_SIZE_MIN, FONT_SIZE_MAX]) to
     * the root node's font size as an inline style.
     */
    public void applyFontSizeToScene(Scene scene, int percent)
    {
        if (scene == null)
        {
            return;
        }
        percent = clamp(percent);
        // Example: base 16px at 125% gives 20.00px; at the 50% minimum it gives 8.00px.
        double basePx = BASE_FONT_SIZE_PX * percent / 100.0;

        // Applied as inline style on the root node so that em units in
        // child CSS classes resolve against this value.
        String cleaned = scene.getRoot().getStyle()
            .replaceAll("-fx-font-size\\s*:[^;]+;?", "")
            .trim();
        // Locale.US keeps '.' as the decimal separator; a locale that prints ',' would produce an
        // invalid CSS size.
        scene.getRoot().setStyle(cleaned + " -fx-font-size: "
                + String.format(Locale.US, "%.2f", basePx) + "px;");

        LOGGER.info(String.format("Applied font size: %d%% (%.2fpx, base=%.2fpx)",
                percent, basePx, BASE_FONT_SIZE_PX));
    }

    /**
     * Returns all available colour-theme CSS filenames found under {@link #COLORS_BASE}.
     */
    public List<String> getAvailableThemes()
    {
        String basePath = COLORS_BASE_CG;
        List<String> themes = new ArrayList<>();

        try (ScanResult scan = new ClassGraph().acceptPaths(basePath).scan())
        {
            // Entries that still contain '/' lie in subfolders and are excluded, as is anything
            // that is not .css.
            scan.getAllResources()
                .stream()
                .map(r -> r.getPath().substring(basePath.length()))
                .filter(name -> !name.contains("/") && name.endsWith(".css"))
                .forEach(themes::add);
        }
        catch (Exception e)
        {
            // On a scan failure the list may be empty or partial; it is still sorted and returned.
            LOGGER.warning("Failed to discover theme files: " + e.getMessage());
        }

        themes.sort(String::compareToIgnoreCase);
        return themes;
    }

    /**
     * Returns all usable font families found under {@link #FONTS_BASE}.
     * Each entry gives you the label, a representative {@link Font} (regular/base
     * weight variant for preview), and the exact subset-family CSS stack to use.
     */
    public List<FontEntry> getAvailableFonts()
    {
        List<FontEntry> result = new ArrayList<>();
        // Folders are rescanned on every call, but each successful FontEntry is built once and
        // then served from the cache.
        for (String folderName : discoverFontFolders())
        {
            FontEntry entry = getOrCreateFontEntry(folderName);
            // Folders with no loadable face are left out of the list.
            if (entry != null)
            {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Registers a listener that will be called when the theme changes.
     * Uses weak references to avoid memory leaks - listeners are automatically
     * removed when their owning object is garbage collected.
     * 
     * @param listener the Runnable to call on theme change
     */
    public void addThemeChangeListener(Runnable listener)
    {
        themeChangeListeners.add(new WeakReference<>(listener));
    }
    
    /**
     * Notifies all registered listeners that the theme has changed.
     * Cleans up dead weak references.
     */
    private void notifyThemeChanged()
    {
        // Dead references are purged first. CopyOnWriteArrayList iterates over a snapshot, so a
        // listener that registers another listener while running does not disturb the loop.
        themeChangeListeners.removeIf(ref -> ref.get() == null);
        themeChangeListeners.forEach(ref ->
        {
            Runnable r = ref.get();
            // A referent can still be cleared between the purge and this get.
            if (r != null)
            {
                r.run();
            }
        });
    }

    // ── Getters / setters ─────────────────────────────────────────────────────

    public String getCurrentTheme()
    {
        return currentTheme;
    }

    public int getFontSizePercent()
    {
        return fontSizePercent;
    }

    public String getSelectedFontFolder()
    {
        return selectedFontFolder;
    }

    // ── Setters ────────────────────────────────────────────────────────────────

    public void setCurrentTheme(String theme)
    {
        // Not validated. Null or an unknown name only shows up in applyTheme, where a path such as
        // ".../colors/null" is not found and the fallback theme is used.
        this.currentTheme = theme;
    }

    public void setSelectedFontFolder(String folderName)
    {
        // Null or blank input resets to DEFAULT_FONT_FOLDER, so the getter never returns null
        // after this call.
        selectedFontFolder = folderName != null && !folderName.isBlank()
            ? folderName : DEFAULT_FONT_FOLDER;
    }

    public void setFontSizePercent(int percent)
    {
        this.fontSizePercent = clamp(percent);
    }

    private FontEntry getOrCreateFontEntry(String folderName)
    {
        // ConcurrentHashMap records no mapping when buildFontEntry returns null, so a folder with
        // no loadable face is scanned and loaded again on every call rather than cached as a
        // failure.
        return fontEntryCache.computeIfAbsent(folderName, this::buildFontEntry);
    }

    private FontEntry buildFontEntry(String folderName)
    {
        List<String> files = discoverFontFilesInFolder(folderName);
        if (files.isEmpty())
        {
            LOGGER.warning("Font folder is empty or not found: " + folderName);
            return null;
        }

        List<Font>             loadedFonts  = new ArrayList<>();
        Map<Font, Integer>     fontScores   = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> allFamilies = new LinkedHashMap<>();

        for (String fileName : files)
        {
            String resourcePath = FONTS_BASE + folderName + "/" + fileName;
            try (InputStream is = getClass().getResourceAsStream(resourcePath))
            {
                if (is == null)
                {
                    LOGGER.warning("Font resource not found: " + resourcePath);
                    continue;
                }
                // Font.loadFont registers the face so CSS can then refer to its family by name.
                // The size 13 affects only the returned preview Font and returns null when the
                // data cannot be loaded.
                Font loaded = Font.loadFont(is, 13);
                if (loaded == null)
                {
                    LOGGER.warning("JavaFX could not load: " + resourcePath);
                    continue;
                }

                loadedFonts.add(loaded);
                // putIfAbsent keeps first-seen order, which follows the sorted file list, and
                // collapses faces that share a family.
                allFamilies.putIfAbsent(loaded.getFamily(), Boolean.TRUE);
                fontScores.put(loaded, computeWeightScore(loaded));
            }
            catch (IOException e)
            {
                LOGGER.warning("Error reading font resource "
                    + resourcePath + ": " + e.getMessage());
            }
        }

        if (loadedFonts.isEmpty())
        {
            return null;
        }

        // Pick the base/regular-weight variant for the preview object
        Font bestFace = loadedFonts.stream()
            .max(Comparator.comparingInt(fontScores::get))
            .orElse(null);

        // Resolve the regular-weight face of the best-scoring family for the preview
        Font displayFont = pickRegularVariant(bestFace.getFamily());

        // The display family goes first so it is the primary choice in the CSS stack, with the
        // other families from the folder following as fallbacks.
        List<String> ordered = new ArrayList<>();
        ordered.add(displayFont.getFamily());
        for (String fam : allFamilies.keySet())
        {
            if (!fam.equalsIgnoreCase(displayFont.getFamily()))
            {
                ordered.add(fam);
            }
        }

        String cssStack = ordered.stream()
            .map(f -> "'" + f + "'")
            .collect(Collectors.joining(", "));

        // The same ordered list becomes both the CSS stack and the subset families passed on
        // later, so the two always agree.
        return new FontEntry(folderName,
            displayFont.getFamily(),
            displayFont,
            cssStack,
            ordered);
    }

    /**
     * Higher scores are preferred. The order of checks matters: "extrabold" and "semibold" contain
     * "bold", and "extralight" contains "light", so the longer names must be tested first.
     * Example: a full name containing "Black" scores -100 and one containing "Regular" scores 100.
     * After the first three checks, weight words are looked for in the family name only.
     */
    private int computeWeightScore(Font font)
    {
        String fullName = font.getName().toLowerCase();
        String family   = font.getFamily().toLowerCase();

        if (family.contains("black") || fullName.contains("black"))
            return -100;
        if (family.contains("extrabold") || fullName.contains("extrabold"))
            return -90;
        if (family.contains("semibold") || fullName.contains("semibold"))
            return -80;
        if (family.contains("bold"))
            return -70;
        if (family.contains("thin"))
            return -70;
        if (family.contains("extralight"))
            return -60;
        if (family.contains("light"))
            return -50;
        if (family.contains("medium"))
            return -30;
        if (family.contains("condensed"))
            return -20;
        if (fullName.contains("regular")
            || fullName.contains("roman")
            || fullName.contains("book"))
        {
            return 100;
        }
        // A single-word family whose name has no standalone weight word is treated as an implicit
        // regular face (90). The \b boundaries mean "semibold" does not match "bold" here.
        if (!family.contains(" ")
            && !fullName.matches(".*\\b(black|bold|light|thin|medium)\\b.*"))
        {
            return 90;
        }
        return 0;
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private void loadAndSetFont(Scene scene, String folderName)
    {
        if (scene == null || folderName == null || folderName.isBlank())
        {
            return;
        }

        FontEntry entry = getOrCreateFontEntry(folderName);
        if (entry == null)
        {
            LOGGER.warning("Could not load any face from folder: " + folderName);
            return;
        }

        ScriptFontResolver.getInstance().update(entry.getSubsetFamilies());

        // Old family and weight declarations are stripped first so repeated calls replace them
        // instead of piling up.
        String cleaned = scene.getRoot().getStyle()
            .replaceAll("-fx-font-family\\s*:[^;]+;?", "")
            .replaceAll("-fx-font-weight\\s*:[^;]+;?", "")
            .trim();
        scene.getRoot().setStyle(cleaned
            + " -fx-font-family: " + entry.getCssFamilyStack()
            + "; -fx-font-weight: normal;");

        LOGGER.info("Applied font family: " + entry.getFont().getFamily()
            + " (folder: " + folderName + ")");
    }

    /**
     * Returns the best "regular" (normal weight, upright style) variant of the
     * named family, falling back to the base {@code Font.font()} lookup if none
     * of the loaded styles is clearly the plain reading weight.
     */
    private Font pickRegularVariant(String family)
    {
        // Fast path: JavaFX picks the right weight automatically.
        Font normal = Font.font(family, FontWeight.NORMAL, 13);
        if (normal != null && isRegularStyle(normal.getStyle()))
        {
            return normal;
        }

        // Walk all named faces in the family and pick the most "regular" one.
        List<String> familyFonts = Font.getFontNames(family);
        if (familyFonts != null && !familyFonts.isEmpty())
        {
            String bestName  = null;
            int    bestScore = Integer.MIN_VALUE;
            for (String fullName : familyFonts)
            {
                // The style is what follows the family prefix, e.g. family "Noto Serif CJK JP" and
                // full name "Noto Serif CJK JP Bold" give "Bold". A name that does not start with
                // the family is scored whole.
                String style = fullName.startsWith(family)
                        ? fullName.substring(family.length()).trim()
                        : fullName;
                int score = scoreStyle(style);
                if (score > bestScore)
                {
                    bestScore = score;
                    bestName  = fullName;
                }
            }
            if (bestName != null)
            {
                Font picked = new Font(bestName, 13);
                // Constructing a Font by name can resolve to a different family when the name is
                // not found, so the result is accepted only if its family still matches.
                if (picked.getFamily().equalsIgnoreCase(family))
                {
                    return picked;
                }
            }
        }

        return normal != null ? normal : Font.font(family, 13);
    }

    /**
     * Scores a style string from most-preferred (regular / book) to
     * least-preferred (black / heavy). Regular upright styles always
     * score 100; weight modifiers subtract from that baseline;
     * "italic" / "oblique" add a further penalty.
     */
    private int scoreStyle(String style)
    {
        if (style == null)
        {
            return 0;
        }
        String s = style.toLowerCase(Locale.ROOT).trim();
        // The canonical reading styles
        if (s.isEmpty() || s.equals("regular") || s.equals("roman")
                || s.equals("book") || s.equals("text"))
        {
            return 100;
        }

        int base = 0;

        // Italic / oblique penalty (separate from weight)
        int italicPenalty = (s.contains("italic") || s.contains("oblique")) ? -50 : 0;

        // Weight modifiers
        if (s.contains("thin"))      base = -40;
        else if (s.contains("extralight") || s.contains("extra light")
                 || s.contains("ultralight"))                    base = -30;
        else if (s.contains("light"))                             base = -20;
        else if (s.contains("medium"))                            base =  10;
        else if (s.contains("semibold") || s.contains("demi"))   base = -10;
        else if (s.contains("extrabold") || s.contains("extra bold")
                 || s.contains("ultrabold"))                     base = -25;
        else if (s.contains("black") || s.contains("heavy"))     base = -35;
        else if (s.contains("bold"))                              base = -15;
        else {
            // Unrecognised modifier
            base = 5;
        }

        return base + italicPenalty;
    }

    private boolean isRegularStyle(String style)
    {
        // A null or empty style counts as regular, so the fast path accepts a face that reports no
        // style.
        if (style == null || style.isEmpty())
        {
            return true;
        }
        String s = style.toLowerCase(Locale.ROOT);
        return s.equals("regular")
            || s.equals("roman")
            || s.equals("book");
    }

    /**
     * Returns the names of all sub-folders under {@link #FONTS_BASE}.
     * Each folder is one usable font family bundle (e.g. "Noto Sans CJK").
     * Folders directly under FONTS_BASE are expected to each contain one
     * or more .ttf/.otf face files.
     */
    private List<String> discoverFontFolders()
    {
        String basePath = FONTS_BASE_CG;
        List<String> folders = new ArrayList<>();

        try (ScanResult scan = new ClassGraph().acceptPaths(basePath).scan())
        {
            scan.getAllResources()
                .stream()
                .map(r ->
                {
                    // For example "Noto Serif CJK/NotoSerif-Regular.otf" gives "Noto Serif CJK".
                    // Files lying directly under the fonts base have no slash and map to null, so
                    // they are dropped.
                    String rel = r.getPath().substring(basePath.length());
                    int slash = rel.indexOf('/');
                    return slash > 0 ? rel.substring(0, slash) : null;
                })
                .filter(name -> name != null && !name.isBlank())
                .distinct()
                .forEach(folders::add);
        }
        catch (Exception e)
        {
            LOGGER.warning("Failed to discover font folders: " + e.getMessage());
        }

        folders.sort(String::compareToIgnoreCase);
        return folders;
    }

    /**
     * Returns all .ttf/.otf file names directly inside the given font folder.
     */
    private List<String> discoverFontFilesInFolder(String folderName)
    {
        // The trailing slash makes the substring below leave just the bare file name.
        String folderPath = FONTS_BASE_CG + folderName + "/";
        List<String> files = new ArrayList<>();

        try (ScanResult scan = new ClassGraph().acceptPaths(folderPath).scan())
        {
            scan.getAllResources()
                .stream()
                .map(r -> r.getPath().substring(folderPath.length()))
                .filter(name -> !name.contains("/") && isSupportedFontFile(name))
                .forEach(files::add);
        }
        catch (Exception e)
        {
            LOGGER.warning("Failed to list files in font folder "
                    + folderName + ": " + e.getMessage());
        }

        if (files.isEmpty())
        {
            LOGGER.warning("Font folder is empty or not found: " + folderPath);
        }

        // Sorting fixes the load order, which decides family order in the stack and which face
        // wins a tie in weight score.
        files.sort(String::compareToIgnoreCase);
        return files;
    }

    private boolean isSupportedFontFile(String fileName)
    {
        String lower = fileName.toLowerCase();
        return SUPPORTED_FONT_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * Adds a stylesheet to the Scene and registers it as managed.
     */
    private boolean addStylesheet(Scene scene, String path)
    {
        try
        {
            // A missing resource becomes an exception here and is reported as false. The
            // external-form URL is what gets stored, because removeAll later matches against the
            // scene's string entries.
            var url = java.util.Objects.requireNonNull(getClass().getResource(path));
            String urlStr = url.toExternalForm();
            scene.getStylesheets().add(urlStr);
            managedStylesheets.add(urlStr);
            LOGGER.info("Loaded stylesheet: " + path);
            return true;
        }
        catch (Exception e)
        {
            LOGGER.warning("Could not load stylesheet: " + path);
            return false;
        }
    }

    /**
     * Reads {@code -fx-font-size} from the {@code .root} rule in
     * {@link #STRUCTURE_CSS} and returns its value in pixels.
     * Falls back to {@value #FALLBACK_BASE_FONT_SIZE_PX} if the file is
     * missing, the {@code .root} rule is absent, or the value cannot be parsed.
     */
    private static double readBaseFontSizePx()
    {
        try (InputStream is = ThemeConfig.class.getResourceAsStream(STRUCTURE_CSS))
        {
            if (is == null)
            {
                LOGGER.warning("Could not find " + STRUCTURE_CSS
                        + " – using fallback base font size "
                        + FALLBACK_BASE_FONT_SIZE_PX + "px");
                return FALLBACK_BASE_FONT_SIZE_PX;
            }

            String css = new String(is.readAllBytes());
            // Only the first .root block is read, and only up to its first '}'. A value in px is
            // required, e.g. ".root { -fx-font-size: 15px; }" gives 15.0, while "1.2em" falls
            // through to the fallback.
            var rootBlock = Pattern.compile(
                    "\\.root\\s*\\{([^}]*)}",
                    Pattern.DOTALL).matcher(css);

            if (rootBlock.find())
            {
                String block = rootBlock.group(1);
                var sizeProp = Pattern.compile(
                        "-fx-font-size\\s*:\\s*([\\d.]+)\\s*px",
                        Pattern.CASE_INSENSITIVE).matcher(block);
                if (sizeProp.find())
                {
                    // The captured text can be something like "1.2.3", which makes parseDouble
                    // throw; the catch below then returns the fallback size.
                    double parsed = Double.parseDouble(sizeProp.group(1));
                    LOGGER.info("Base font size read from CSS: " + parsed + "px");
                    return parsed;
                }
            }

            LOGGER.warning("Could not parse -fx-font-size from .root in "
                    + STRUCTURE_CSS + " – using fallback "
                    + FALLBACK_BASE_FONT_SIZE_PX + "px");
        }
        catch (Exception e)
        {
            LOGGER.warning("Error reading base font size from CSS: " + e.getMessage());
        }
        return FALLBACK_BASE_FONT_SIZE_PX;
    }

    /**
     * Null, blank and non-numeric input all yield FONT_SIZE_DEFAULT (100). An out-of-range number
     * such as "99999999999" fails parseInt and also becomes 100, not FONT_SIZE_MAX, while "-5"
     * parses and is later clamped to 50.
     */
    private static int parseIntSafe(String value)
    {
        if (value == null || value.isBlank())
        {
            return FONT_SIZE_DEFAULT;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return FONT_SIZE_DEFAULT;
        }
    }

    /**
     * Example: 30 becomes 50, 300 becomes 250, and values in range pass through unchanged.
     */
    private static int clamp(int value)
    {
        return Math.max(FONT_SIZE_MIN, Math.min(FONT_SIZE_MAX, value));
    }

}
