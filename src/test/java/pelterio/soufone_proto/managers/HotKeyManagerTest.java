/*
 * Tests how the hot key manager reads, creates and rewrites hot_key_config.properties in the
 * working directory. The file's bytes are saved before each test and written back, or the file
 * deleted, after it. Each manager is built through its declared no-argument constructor, so it
 * reads the file anew instead of reusing the instance that getInstance returns.
 */
package pelterio.soufone_proto.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HotKeyManagerTest {

    private static final Path FILE = Path.of("hot_key_config.properties");
    /**
     * Null means the file did not exist, so restoreFile deletes whatever the test created.
     */
    private byte[] saved;

    @BeforeEach
    void keepFile() throws Exception {
        saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterEach
    void restoreFile() throws Exception {
        if (saved != null) Files.write(FILE, saved); else Files.deleteIfExists(FILE);
    }

    /** A manager that reads the file anew, as one does at the program's start. */
    private static HotKeyManager freshManager() throws Exception {
        Constructor<HotKeyManager> constructor = HotKeyManager.class.getDeclaredConstructor();
        // setAccessible lets the test call the constructor even though it is not reachable from
        // here otherwise.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static KeyCode key(HotKeyManager manager, String action) {
        // Throws NoSuchElementException when no binding has that action key.
        return manager.getBindings().stream().filter(b -> b.getActionKey().equals(action))
                .findFirst().orElseThrow().getCurrentKey();
    }

    @Test
    void missingFileIsCreatedWithTheDefaultKeys() throws Exception {
        Files.deleteIfExists(FILE);
        HotKeyManager manager = freshManager();
        List<String> lines = Files.readAllLines(FILE);
        assertTrue(lines.containsAll(List.of("playPause=Space", "playPauseDefault=Space", "previous=Comma",
                "next=Period", "bigPlayer=B", "queue=N", "favorite=F", "playMode=C")));
        assertEquals(KeyCode.SPACE, key(manager, "playPause"));
        assertEquals(KeyCode.PERIOD, key(manager, "next"));
    }

    @Test
    void unknownKeyNamesFallBackToTheDefaultAndUnknownDefaultsToUndefined() throws Exception {
        // next has an unknown key name but a valid default written in lower case, so it falls back
        // to Period; queue has a valid key, so its bad default does not matter; playPause has no
        // lines at all and ends as UNDEFINED.
        Files.writeString(FILE, "next=NoSuchKey\nnextDefault=period\nqueue=M\nqueueDefault=Bogus\n");
        HotKeyManager manager = freshManager();
        assertEquals(KeyCode.PERIOD, key(manager, "next"));
        assertEquals(KeyCode.M, key(manager, "queue"));
        assertEquals(KeyCode.UNDEFINED, key(manager, "playPause"));
    }

    @Test
    void savingRewritesOnlyTheCurrentKeyLinesAlreadyInTheFile() throws Exception {
        // The file mixes a comment, spaces around =, a colon separator and missing default lines;
        // saving may rewrite only the next line, and every other line must stay exactly as
        // written.
        Files.writeString(FILE, "# my comment\nnext = Period\nnextDefault=Period\nqueue:N\nplayMode=C\n");
        HotKeyManager manager = freshManager();
        HotKeyManager.KeyBinding next = manager.getBindings().stream()
                .filter(b -> b.getActionKey().equals("next")).findFirst().orElseThrow();
        manager.updateBinding(next, KeyCode.J);

        assertEquals(List.of("# my comment", "next=J", "nextDefault=Period", "queue:N", "playMode=C"),
                Files.readAllLines(FILE));
        assertEquals(KeyCode.J, key(freshManager(), "next"));
    }
}
