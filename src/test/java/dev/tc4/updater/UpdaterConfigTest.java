/*
 * Checks UpdaterConfig.read against config/thaumcraftupdater.toml in a temporary game folder. The
 * tests cover creating the file with defaults, appending missing keys with their comment lines,
 * returning installOnce once and writing it back empty, and failing on bad values or unknown keys.
 * The two-argument constructor is compared as equal to a read whose installOnce list is empty.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterConfigTest {
    @TempDir Path game;

    private Path config(String text) throws IOException {
        Path config = game.resolve("config/thaumcraftupdater.toml");
        Files.createDirectories(config.getParent());
        return Files.writeString(config, text);
    }

    @Test
    void firstReadCreatesTheFileWithDefaults() throws IOException {
        // No file exists yet, so the first read writes one and returns both flags false.
        assertEquals(new UpdaterConfig(false, false), UpdaterConfig.read(game));
        String text = Files.readString(game.resolve("config/thaumcraftupdater.toml"));
        for (String line : List.of("includeUnstable = false", "allowMajorUpdates = false", "installOnce = []")) assertTrue(text.contains(line), text);
    }

    @Test
    void installOnceIsReturnedOnceAndCleared() throws IOException {
        Path config = config("includeUnstable = true\nallowMajorUpdates = true\ninstallOnce = [\"b\", \"a\", \"b\"]\n");
        // Duplicates are dropped in first-seen order, so ["b", "a", "b"] gives [b, a].
        assertEquals(new UpdaterConfig(true, true, List.of("b", "a")), UpdaterConfig.read(game));
        // The list is cleared on disk, so the second read returns it empty.
        assertTrue(Files.readString(config).contains("installOnce = []"));
        assertEquals(new UpdaterConfig(true, true), UpdaterConfig.read(game));
    }

    @Test
    void missingOptionalKeysAreAppendedWithTheirComments() throws IOException {
        Path config = config("includeUnstable = true\n");
        assertEquals(new UpdaterConfig(true, false), UpdaterConfig.read(game));
        String text = Files.readString(config);
        // The existing line stays first, and each missing key is appended after its comment line.
        assertTrue(text.startsWith("includeUnstable = true\n") && text.contains("# Allow updates that change x") && text.contains("allowMajorUpdates = false")
                && text.contains("# Install these missing series modids once") && text.contains("installOnce = []"), text);
    }

    @Test
    void invalidValuesAndUnknownKeysFailButInstallOnceIsStillCleared() throws IOException {
        // A string where a boolean belongs, and the unknown key autoUpdate.
        for (String text : List.of("includeUnstable = \"yes\"\ninstallOnce = [\"a\"]\n", "includeUnstable = true\nautoUpdate = true\ninstallOnce = [\"a\"]\n")) {
            Path config = config(text);
            assertThrows(IOException.class, () -> UpdaterConfig.read(game));
            // installOnce is cleared on disk even though read throws.
            assertTrue(Files.readString(config).contains("installOnce = []"));
        }
    }
}
