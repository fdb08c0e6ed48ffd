package pelterio.soufone_proto.managers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Manages keyboard hot key mappings for playback controls.
 * <p>
 * Bindings are stored in {@code hot_key_config.properties} in the working directory.
 * Each action has a current key and a default key. Keys are stored by their
 * JavaFX {@link KeyCode} name.
 * <p>
 * Use {@link #getInstance()} to obtain the instance and wire callbacks, then call
 * {@link #installKeyHandler(Scene)} to attach the handler to the scene.
 */
public class HotKeyManager {

    private static final Logger LOGGER = Logger.getLogger(HotKeyManager.class.getName());

    /**
     * Relative, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Path.of("hot_key_config.properties");

    // ==================== Types ====================

    /**
     * Represents a single hot key binding with an action, display name, current key, and default key.
     */
    public static class KeyBinding {
        private final String actionKey;
        private final String displayName;
        private KeyCode currentKey;
        private final KeyCode defaultKey;
        private final StringProperty currentKeyDisplay;

        KeyBinding(String actionKey, String displayName, KeyCode currentKey, KeyCode defaultKey) {
            this.actionKey = actionKey;
            this.displayName = displayName;
            this.currentKey = currentKey;
            this.defaultKey = defaultKey;
            // currentKey must be non-null here; loadBindings falls back to UNDEFINED to ensure
            // this.
            this.currentKeyDisplay = new SimpleStringProperty(currentKey.getName());
        }

        public String getActionKey() { return this.actionKey; }
        public String getDisplayName() { return this.displayName; }
        public KeyCode getCurrentKey() { return this.currentKey; }
        public KeyCode getDefaultKey() { return this.defaultKey; }

        public StringProperty currentKeyDisplayProperty() { return this.currentKeyDisplay; }

        /**
         * Package-private; outside callers go through updateBinding or resetToDefaults, which also
         * save.
         */
        void setCurrentKey(KeyCode key) {
            this.currentKey = key;
            this.currentKeyDisplay.set(key.getName());
        }

        public boolean isDefault() {
            return this.currentKey.equals(this.defaultKey);
        }
    }

    /**
     * Row order is the display order and the match order for key presses. Each id must match a
     * case in dispatchAction and is also the property name in the config file.
     */
    private static final String[][] ACTION_DEFS = {
        {"playPause",   "Play / Pause"},
        {"previous",    "Previous Track"},
        {"next",        "Next Track"},
        {"bigPlayer",   "Open Big Player"},
        {"queue",       "Open Queue"},
        {"favorite",    "Favourite Track"},
        {"playMode",    "Cycle Play Mode"},
    };

    // ==================== Instance ====================

    private static HotKeyManager instance;

    /**
     * Not synchronized. The first call creates the instance, which reads the config file and
     * creates it if absent.
     */
    public static HotKeyManager getInstance() {
        if (instance == null) {
            instance = new HotKeyManager();
        }
        return instance;
    }

    private final ObservableList<KeyBinding> bindings;

    private Runnable onPlayPause;
    private Runnable onPrevious;
    private Runnable onNext;
    private Runnable onBigPlayer;
    private Runnable onQueue;
    private Runnable onFavorite;
    private Runnable onPlayMode;

    private HotKeyManager() {
        this.bindings = FXCollections.observableArrayList();
        this.loadBindings();
    }

    // ==================== Binding Access ====================

    /**
     * Returns the observable list of all key bindings in display order.
     *
     * @return the live list of key bindings
     */
    public ObservableList<KeyBinding> getBindings() {
        return this.bindings;
    }

    /**
     * Updates the key for the given binding and persists the change.
     *
     * @param binding the binding to update
     * @param newKey  the new key to assign
     */
    public void updateBinding(KeyBinding binding, KeyCode newKey) {
        // There is no duplicate check. If two bindings share a key, the earlier one in ACTION_DEFS
        // order wins. newKey must be non-null.
        binding.setCurrentKey(newKey);
        this.saveBindings();
    }

    /**
     * Resets all bindings to their default values and persists the change.
     */
    public void resetToDefaults() {
        for (KeyBinding b : this.bindings) {
            b.setCurrentKey(b.getDefaultKey());
        }
        this.saveBindings();
    }

    // ==================== Action Callbacks ====================

    public void setOnPlayPause(Runnable r) { this.onPlayPause = r; }
    public void setOnPrevious(Runnable r) { this.onPrevious = r; }
    public void setOnNext(Runnable r) { this.onNext = r; }
    public void setOnBigPlayer(Runnable r) { this.onBigPlayer = r; }
    public void setOnQueue(Runnable r) { this.onQueue = r; }
    public void setOnFavorite(Runnable r) { this.onFavorite = r; }
    public void setOnPlayMode(Runnable r) { this.onPlayMode = r; }

    /**
     * Installs a key pressed event filter on the given scene.
     * Only active keys defined in bindings will trigger actions.
     *
     * @param scene the scene to attach the key handler to
     */
    public void installKeyHandler(Scene scene) {
        // An event filter runs before the target's own handlers, so a matched key is consumed
        // before focused controls see it.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
        LOGGER.info("HotKeyManager: key handler installed.");
    }

    // ==================== Key Handling ====================

    private void handleKeyPressed(KeyEvent event) {
        // Don't trigger hot keys when typing in a text field
        if (event.getTarget() instanceof TextInputControl) return;

        // The text-input check above comes first so typing a bound letter such as F into a field
        // is not swallowed.
        KeyCode pressed = event.getCode();

        for (KeyBinding b : this.bindings) {
            if (b.getCurrentKey() == pressed) {
                this.dispatchAction(b.getActionKey());
                // Consumed even when no callback is set for the action.
                event.consume();
                return;
            }
        }
    }

    private void dispatchAction(String actionKey) {
        // Action ids with no case here are ignored.
        switch (actionKey) {
            case "playPause"  -> { if (this.onPlayPause != null) this.onPlayPause.run(); }
            case "previous"   -> { if (this.onPrevious != null) this.onPrevious.run(); }
            case "next"       -> { if (this.onNext != null) this.onNext.run(); }
            case "bigPlayer"  -> { if (this.onBigPlayer != null) this.onBigPlayer.run(); }
            case "queue"      -> { if (this.onQueue != null) this.onQueue.run(); }
            case "favorite"   -> { if (this.onFavorite != null) this.onFavorite.run(); }
            case "playMode"   -> { if (this.onPlayMode != null) this.onPlayMode.run(); }
        }
    }

    // ==================== Persistence ====================

    private void loadBindings() {
        this.ensureConfigFileExists();

        Properties props = this.readProperties(CONFIG_PATH);

        // Cleared first so a reload replaces the list instead of appending to it.
        this.bindings.clear();
        for (String[] def : ACTION_DEFS) {
            String actionKey = def[0];
            String displayName = def[1];

            // A missing "xDefault" entry gives "", which parses to null and becomes UNDEFINED. A
            // missing current entry falls back to the default string. An unparseable current key
            // falls back to defaultKey.
            String defaultStr = props.getProperty(actionKey + "Default", "");
            String currentStr = props.getProperty(actionKey, defaultStr);

            KeyCode defaultKey = parseKeyCode(defaultStr);
            KeyCode currentKey = parseKeyCode(currentStr);

            if (defaultKey == null) defaultKey = KeyCode.UNDEFINED;
            if (currentKey == null) currentKey = defaultKey;

            this.bindings.add(new KeyBinding(actionKey, displayName, currentKey, defaultKey));
        }
    }

    /**
     * Reads a properties file from the given path.
     *
     * @param path the path to the properties file
     * @return the loaded properties
     */
    private Properties readProperties(Path path) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            // If reading fails, props stays empty and every binding becomes UNDEFINED.
            p.load(in);
        } catch (IOException e) {
            LOGGER.warning("HotKeyManager: could not read config: " + e.getMessage());
        }
        return p;
    }

    /**
     * Writes the current key bindings back to the config file, preserving
     * the existing format and comments from the auto-generated file.
     * Only {@code actionKey=KeyCode} lines are updated; {@code Default} lines
     * and comments are kept as-is.
     */
    private void saveBindings() {
        this.ensureConfigFileExists();

        // Build a map of action → current key name
        Map<String, String> toWrite = new HashMap<>();
        for (KeyBinding b : this.bindings) {
            toWrite.put(b.getActionKey(), b.getCurrentKey().getName());
        }

        // Read existing lines to preserve format / comments
        List<String> original;
        try {
            // ISO-8859-1 matches the encoding Properties.load(InputStream) uses when reading the
            // same file.
            original = Files.readAllLines(CONFIG_PATH, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            LOGGER.warning("HotKeyManager: could not read file for saving: " + e.getMessage());
            // Nothing is written, but the in-memory binding keeps the new key until the next load.
            return;
        }

        List<String> output = new ArrayList<>(original.size());
        for (String line : original) {
            String trimmed = line.trim();
            // Checked before the general comment rule; the date is refreshed on every save.
            if (trimmed.startsWith("#Date Edited")) {
                output.add("#Date Edited " + LocalDate.now());
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                output.add(line);
                continue;
            }
            // Only '='-separated lines are rewritten. Lines using ':' or whitespace as the
            // separator are kept unchanged.
            int eq = trimmed.indexOf('=');
            if (eq < 0) {
                output.add(line);
                continue;
            }
            String key = trimmed.substring(0, eq).trim();
            // Only update current-key lines (exclude "Default" lines)
            if (key.endsWith("Default")) {
                output.add(line);
                continue;
            }
            // Only lines already in the file are rewritten. No line is added for an action the
            // file lacks, so that action's key is not persisted.
            if (toWrite.containsKey(key)) {
                // The rewritten line drops the original indentation and spacing around '='.
                output.add(key + "=" + toWrite.get(key));
            } else {
                output.add(line);
            }
        }

        try {
            Files.write(CONFIG_PATH, output, StandardCharsets.ISO_8859_1);
            LOGGER.info("HotKeyManager: bindings saved.");
        } catch (IOException e) {
            LOGGER.warning("HotKeyManager: could not save bindings: " + e.getMessage());
        }
    }

    /**
     * If the config file doesn't exist, create it with default key bindings
     * and a {@code #Date Edited} comment line.
     */
    private void ensureConfigFileExists() {
        // An existing file is never regenerated, even if it is missing some actions.
        if (Files.exists(CONFIG_PATH)) return;

        List<String> lines = new ArrayList<>();
        lines.add("#Hot Key Configuration");
        lines.add("#Date Edited " + LocalDate.now());
        // Use hardcoded fallback defaults when file doesn't exist
        Map<String, String> fallbackDefaults = Map.of(
                "playPause",  "Space",
                "previous",   "Comma",
                "next",       "Period",
                "bigPlayer",  "B",
                "queue",      "N",
                "favorite",   "F",
                "playMode",   "C"
        );
        for (String[] def : ACTION_DEFS) {
            String actionKey = def[0];
            // An action with no fallback is written as "UNDEFINED", which parses back to
            // KeyCode.UNDEFINED.
            String keyName = fallbackDefaults.getOrDefault(actionKey, "UNDEFINED");
            lines.add(actionKey + "=" + keyName);
            lines.add(actionKey + "Default=" + keyName);
        }

        try {
            Files.write(CONFIG_PATH, lines, StandardCharsets.ISO_8859_1,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.info("HotKeyManager: created default config at " + CONFIG_PATH.toAbsolutePath());
        } catch (IOException e) {
            LOGGER.warning("HotKeyManager: could not create default config: " + e.getMessage());
        }
    }

    private static KeyCode parseKeyCode(String name) {
        // Returns null rather than a key so callers can choose their own fallback.
        if (name == null || name.isBlank()) return null;
        // This matches KeyCode.getName() rather than the enum constant name, ignoring case. For
        // example, "period" and "Period" both give PERIOD.
        return Arrays.stream(KeyCode.values())
                .filter(kc -> kc.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}
