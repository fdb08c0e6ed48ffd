/*
 * Drives the settings sections of the running app: colour theme, font and font size, source
 * folders, and key bindings. setUp starts the app for each test, and openSettings opens the page
 * and waits until the bindings table exists as a sign that the sections are built. Saved settings
 * are checked by reading theme_config.properties and hot_key_config.properties from the working
 * directory, so these tests rewrite those files. waitForDialog finds the key-binding dialog by its
 * window title, and pressInDialog sends key presses to its root.
 */
package pelterio.soufone_proto.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelterio.soufone_proto.FxTestSupport.answerDialog;
import static pelterio.soufone_proto.FxTestSupport.click;
import static pelterio.soufone_proto.FxTestSupport.clickOpeningDialog;
import static pelterio.soufone_proto.FxTestSupport.lookup;
import static pelterio.soufone_proto.FxTestSupport.onFx;
import static pelterio.soufone_proto.FxTestSupport.waitFor;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelterio.soufone_proto.FxTestSupport;
import pelterio.soufone_proto.config.ThemeConfig;
import pelterio.soufone_proto.database.DatabaseHelper;
import pelterio.soufone_proto.database.models.Audio;
import pelterio.soufone_proto.managers.HotKeyManager;
import pelterio.soufone_proto.services.AudioPlayerService;
import pelterio.soufone_proto.services.DirectoryService;
import pelterio.soufone_proto.services.QueueService;

class SettingsSectionsTest {

    private Stage stage;

    @BeforeEach
    void setUp() throws Exception {
        stage = FxTestSupport.startApp();
    }

    private void openSettings() throws Exception {
        click(lookup(stage, "#SettingsButton"));
        // The bindings table serves as the readiness marker for the whole settings page.
        waitFor("the sections shown in their scroll pane", () -> lookup(stage, "#bindingsTable") != null, 2000);
    }

    private static Properties themeFile() throws Exception {
        Properties props = new Properties();
        // The relative path resolves against the working directory. try-with-resources closes the
        // stream, and a missing file throws and fails the test.
        try (FileInputStream in = new FileInputStream("theme_config.properties")) {
            props.load(in);
        }
        return props;
    }

    private String rootStyle() {
        // The root's inline style is where applied font settings show up.
        return stage.getScene().getRoot().getStyle();
    }

    @Test
    void choosingAColourThemeRestylesTheWindowAndIsSaved() throws Exception {
        openSettings();
        ComboBox<String> themes = lookup(stage, "#defaultThemesList");
        assertTrue(themes.getItems().containsAll(List.of("Dark-Abyss.css", "Light-Dawn.css")));

        // Selecting a theme in the combo applies it at once, with no apply button. The new
        // stylesheet replaces the old one instead of being added beside it.
        onFx(() -> themes.getSelectionModel().select("Light-Dawn.css"));
        List<String> sheets = stage.getScene().getStylesheets();
        assertTrue(sheets.stream().anyMatch(s -> s.endsWith("Light-Dawn.css")));
        assertFalse(sheets.stream().anyMatch(s -> s.endsWith("Dark-Abyss.css")));
        assertEquals("Light-Dawn.css", themeFile().getProperty("currentTheme"));
        // A fresh ThemeConfig reads the saved file, which shows the choice outlasts this session.
        assertEquals("Light-Dawn.css", new ThemeConfig().getCurrentTheme(), "kept for the next start");

        // The appearance default button restores Dark-Abyss both in the scene and in the file.
        click(lookup(stage, "#AppearanceDefaultButton"));
        assertTrue(stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("Dark-Abyss.css")));
        assertEquals("Dark-Abyss.css", themeFile().getProperty("currentTheme"));
    }

    @Test
    void fontAndFontSizeApplyToTheWindowAndAreSaved() throws Exception {
        openSettings();
        ComboBox<ThemeConfig.FontEntry> fonts = lookup(stage, "#fontComboBox");
        // Fonts load off the FX thread, and the combo stays disabled until its items arrive, hence
        // the longer wait.
        waitFor("fonts loaded off the FX thread", () -> !fonts.isDisabled() && !fonts.getItems().isEmpty(), 5000);
        assertEquals(ThemeConfig.DEFAULT_FONT_FOLDER, fonts.getSelectionModel().getSelectedItem().getFolderName());
        assertFalse(((javafx.scene.Parent) lookup(stage, "#fontPreviewFlow")).getChildrenUnmodifiable().isEmpty());

        // The root style is cleared first, so the next assertion proves that Apply wrote the font
        // family rather than finding it left over from startup.
        onFx(() -> stage.getScene().getRoot().setStyle(""));
        click(lookup(stage, "#applyFontButton"));
        assertTrue(rootStyle().contains("-fx-font-family"), rootStyle());
        click(lookup(stage, "#resetFontButton"));
        assertEquals(ThemeConfig.DEFAULT_FONT_FOLDER, themeFile().getProperty("selectedFontFolder"));

        Slider size = lookup(stage, "#fontSizeSlider");
        // The slider is in percent, from 50 to 250.
        assertEquals(50, size.getMin());
        assertEquals(250, size.getMax());
        onFx(() -> size.setValue(150));
        assertEquals("150%", ((Label) lookup(stage, "#fontSizeValueLabel")).getText());
        click(lookup(stage, "#applyFontSizeButton"));
        // 150 percent is the base pixel size times 1.5, written with two decimals in the US locale
        // so the decimal separator is a dot whatever the default locale is.
        String expectedPx = String.format(java.util.Locale.US, "%.2fpx", ThemeConfig.BASE_FONT_SIZE_PX * 1.5);
        assertTrue(rootStyle().contains("-fx-font-size: " + expectedPx), rootStyle());
        assertEquals("150", themeFile().getProperty("fontSizePercent"));

        click(lookup(stage, "#resetFontSizeButton"));
        // Resetting returns the slider to 100 and saves "100".
        assertEquals(100, size.getValue());
        assertEquals("100", themeFile().getProperty("fontSizePercent"));
    }

    @Test
    void sourceFoldersAreListedRemovedWithTheirTracksAndClearedWithEverything() throws Exception {
        // The library is rebuilt from rock and jazz only, which gives the four songs waited for
        // below.
        FxTestSupport.clearLibrary();
        DirectoryService directories = new DirectoryService(DatabaseHelper.getInstance());
        String rock = FxTestSupport.musicFolder().resolve("rock").toString();
        String jazz = FxTestSupport.musicFolder().resolve("jazz").toString();
        directories.scanAndAddAudioFilesWithProgress(rock, null);
        directories.scanAndAddAudioFilesWithProgress(jazz, null);
        click(lookup(stage, "#AllSongsButton"));
        ListView<Audio> songs = lookup(stage, "#allSongsListView");
        waitFor("songs listed", () -> songs.getItems().size() == 4, 3000);
        // Playing First Song queues all four tracks and makes it current, so the test can see that
        // removing its folder stops it.
        FxTestSupport.playRow(songs, "First Song");

        openSettings();
        TableView<String> table = lookup(stage, "#directoriesTable");
        assertEquals(List.of(jazz, rock), table.getItems());

        onFx(() -> table.getSelectionModel().select(rock));
        // Removing a folder shows a confirmation and then an OK notice, and each is answered in
        // turn.
        clickOpeningDialog(lookup(stage, "#RemoveSourceDirectoryButton"));
        answerDialog("Confirm");
        answerDialog("OK");
        waitFor("rock removed", () -> table.getItems().equals(List.of(jazz)), 3000);
        // Removing rock deletes its tracks from the database, leaving jazz's two, and stops First
        // Song, which is among them.
        assertEquals(2, DatabaseHelper.getInstance().getAudioDAO().getTotalCount());
        assertNull(AudioPlayerService.getInstance().getCurrentAudioId(), "its playing track stopped");
        // The four-track queue is cut down to the two jazz tracks that remain.
        waitFor("queue pruned", () -> QueueService.getInstance().getQueue().size() == 2, 2000);

        // Clear all follows the same two dialogs and empties the folder table, the database and
        // the queue.
        clickOpeningDialog(lookup(stage, "#clearAllDataButton"));
        answerDialog("Confirm");
        answerDialog("OK");
        assertTrue(table.getItems().isEmpty());
        assertEquals(0, DatabaseHelper.getInstance().getAudioDAO().getTotalCount());
        assertTrue(QueueService.getInstance().getQueue().isEmpty());
    }

    @Test
    void keyBindingsChangeFromTheDialogWorkAtOnceAndResetToDefaults() throws Exception {
        // The bindings are reset on the FX thread first, so the test starts from the defaults even
        // though the config file persists between runs.
        onFx(HotKeyManager.getInstance()::resetToDefaults);
        openSettings();
        TableView<HotKeyManager.KeyBinding> table = lookup(stage, "#bindingsTable");
        // There are seven bindings. Row 3 is the Big Player binding, whose default key is B.
        assertEquals(7, table.getItems().size());
        Button change = lookup(stage, "#ChangeBindingButton");
        // Change stays disabled until a binding is selected.
        assertTrue(change.isDisabled());
        HotKeyManager.KeyBinding bigPlayer = table.getItems().get(3);
        onFx(() -> table.getSelectionModel().select(bigPlayer));
        assertFalse(change.isDisabled());

        clickOpeningDialog(change);
        Window dialog = waitForDialog();
        // A modifier pressed alone is refused, and the dialog stays open to wait for a real key.
        pressInDialog(dialog, KeyCode.SHIFT);
        assertTrue(dialog.isShowing(), "a lone modifier is refused");
        // Escape closes the dialog without changing the binding.
        pressInDialog(dialog, KeyCode.ESCAPE);
        waitFor("escape cancels", () -> !dialog.isShowing(), 2000);
        assertEquals(KeyCode.B, bigPlayer.getCurrentKey());

        clickOpeningDialog(change);
        Window again = waitForDialog();
        pressInDialog(again, KeyCode.G);
        waitFor("bound", () -> !again.isShowing(), 2000);
        assertEquals(KeyCode.G, bigPlayer.getCurrentKey());
        // The new key is saved at once as the properties line bigPlayer=G.
        assertTrue(java.nio.file.Files.readAllLines(java.nio.file.Path.of("hot_key_config.properties"))
                .contains("bigPlayer=G"));
        // The new key works right away: G on the main root opens the Big Player, and minimize then
        // closes it.
        FxTestSupport.pressKey(stage.getScene().getRoot(), KeyCode.G);
        waitFor("G opens the Big Player", () -> ((javafx.scene.control.ToggleButton)
                lookup(stage, "#bottomOpenBigPlayerButton")).isSelected(), 2000);
        click(lookup(stage, "#minimizeButton"));

        // Restoring the default bindings asks for confirmation and sets Big Player back to B.
        clickOpeningDialog(lookup(stage, "#BindingsDefaultButton"));
        answerDialog("Confirm");
        waitFor("defaults back", () -> bigPlayer.getCurrentKey() == KeyCode.B, 2000);
    }

    private Window waitForDialog() throws Exception {
        // A one-element array lets the polling lambda return the window it found.
        Window[] found = {null};
        waitFor("dialog shown", () -> {
            for (Window w : Window.getWindows()) {
                // Skips the main stage and matches only a showing Stage whose title is the binding
                // dialog's title.
                if (w != stage && w.isShowing() && w instanceof Stage s && "Change Key Binding".equals(s.getTitle())) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        }, 3000);
        return found[0];
    }

    private void pressInDialog(Window dialog, KeyCode code) throws Exception {
        Node root = dialog.getScene().getRoot();
        // The key press goes to the dialog's root node, not to the main window.
        FxTestSupport.pressKey(root, code);
    }
}
