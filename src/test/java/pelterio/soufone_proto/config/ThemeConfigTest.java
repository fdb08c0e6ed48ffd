/*
 * Tests ThemeConfig against the real theme_config.properties in the working directory: defaults
 * when the file is missing, clamping and fallback of fontSizePercent, and migration of an old font
 * key on save. Each test rewrites that file. keepFile saves its bytes before each test, and
 * restoreFile puts them back afterwards, or deletes the file if there was none.
 */
package pelterio.soufone_proto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThemeConfigTest {

    private static final Path FILE = Path.of("theme_config.properties");
    private byte[] saved;

    @BeforeEach
    void keepFile() throws Exception {
        saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterEach
    void restoreFile() throws Exception {
        if (saved != null) Files.write(FILE, saved); else Files.deleteIfExists(FILE);
    }

    @Test
    void missingFileGivesDefaults() throws Exception {
        Files.deleteIfExists(FILE);
        ThemeConfig config = new ThemeConfig();
        assertEquals("Dark-Abyss.css", config.getCurrentTheme());
        assertEquals(ThemeConfig.DEFAULT_FONT_FOLDER, config.getSelectedFontFolder());
        assertEquals(ThemeConfig.FONT_SIZE_DEFAULT, config.getFontSizePercent());
    }

    @Test
    void fontSizeIsClampedAndMalformedValuesFallBack() throws Exception {
        // Out-of-range values clamp to the nearest bound, so 300 becomes 250 and -5 becomes 50.
        // Text that is not a number falls back to 100.
        Files.writeString(FILE, "fontSizePercent=300\n");
        assertEquals(250, new ThemeConfig().getFontSizePercent());
        Files.writeString(FILE, "fontSizePercent=-5\n");
        assertEquals(50, new ThemeConfig().getFontSizePercent());
        Files.writeString(FILE, "fontSizePercent=big\n");
        assertEquals(100, new ThemeConfig().getFontSizePercent());
    }

    @Test
    void legacyFontFileKeyIsMigratedAndDroppedOnSaveWhileOtherKeysStay() throws Exception {
        // The legacy key holds a file name, and the migrated folder is that name without its
        // extension: MyFont.TTF gives MyFont. An unknown key such as userNote must survive the
        // rewrite.
        Files.writeString(FILE, "selectedFontFile=MyFont.TTF\nuserNote=keep me\ncurrentTheme=Light-Dawn.css\n");
        ThemeConfig config = new ThemeConfig();
        assertEquals("MyFont", config.getSelectedFontFolder());
        assertEquals("Light-Dawn.css", config.getCurrentTheme());

        // Changing a value before saving lets the assertions below confirm that saveProperties
        // writes the new value and drops selectedFontFile.
        config.setFontSizePercent(120);
        config.saveProperties();
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(FILE.toFile())) {
            props.load(in);
        }
        assertEquals("keep me", props.getProperty("userNote"));
        assertEquals("MyFont", props.getProperty("selectedFontFolder"));
        assertEquals("120", props.getProperty("fontSizePercent"));
        assertEquals(null, props.getProperty("selectedFontFile"));
    }
}
