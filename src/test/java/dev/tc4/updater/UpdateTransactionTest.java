/*
 * Exercises UpdateTransaction in a temporary game folder: the exclusive lock, a full commit,
 * refusals before any file moves, rollback after a failed move, recovery through the journal at
 * .thaumcraftupdater/active.json, and cleanup or discard of batch folders. Most tests build the
 * same three-entry batch with stage, then check the exact contents of mods, whether the journal
 * remains and whether the batch folder is gone. Crashes are simulated by a mover that fails on its
 * fourth move, either with an IOException that commit handles or an Error that escapes and leaves
 * the journal behind.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateTransactionTest {
    @TempDir Path game;
    /**
     * Collects the messages passed to cleanupCompleted and discardStaged; an empty log means
     * nothing was reported.
     */
    private final List<String> log = new ArrayList<>();

    private Path write(Path path, String content) throws IOException {
        // Parents are created first so staged files, backups and mods jars can be written into
        // folders that don't exist yet.
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    private Map<String, String> mods() throws IOException {
        // Map equality ignores order, so this compares against Map.of by name and content alone.
        Map<String, String> contents = new TreeMap<>();
        try (var files = Files.list(game.resolve("mods"))) {
            for (Path path : files.toList()) contents.put(path.getFileName().toString(), Files.readString(path));
        }
        return contents;
    }

    private Path journal() { return game.resolve(".thaumcraftupdater/active.json"); }

    /** mods holds a.jar and b.jar; the batch replaces a.jar by a-2.jar, b.jar in place, and adds c.jar. */
    private List<UpdateTransaction.Entry> stage(Path batch) throws IOException {
        List<UpdateTransaction.Entry> entries = new ArrayList<>();
        // Each row is {name in mods, name installed, new content}; a null first name marks a fresh
        // install, here c.jar.
        String[][] jars = {{"a.jar", "a-2.jar", "new a"}, {"b.jar", "b.jar", "new b"}, {null, "c.jar", "new c"}};
        for (String[] jar : jars) {
            Path staged = write(UpdateTransaction.staged(batch, entries.size()), jar[2]);
            // The old jar is written into mods before hashing, so each oldHash matches what is
            // really installed.
            String oldHash = jar[0] == null ? null : FilesSupport.sha256(write(game.resolve("mods").resolve(jar[0]), "old " + jar[0]));
            entries.add(new UpdateTransaction.Entry(jar[0], jar[1], oldHash, FilesSupport.sha256(staged)));
        }
        return entries;
    }

    private static String committedJournal(Path batch, List<UpdateTransaction.Entry> entries) {
        // Builds a journal with committed set to true, used to fake a crash after the commit
        // point; the id is the batch folder's name.
        return new Gson().toJson(Map.of("id", batch.getFileName().toString(), "committed", true, "entries", entries));
    }

    private static final Map<String, String> OLD = Map.of("a.jar", "old a.jar", "b.jar", "old b.jar");

    /** A mover that throws the given failure on the fourth move, after b.jar went to its backup. */
    private UpdateTransaction failingOnFourthMove(Throwable failure) {
        AtomicInteger moves = new AtomicInteger();
        return new UpdateTransaction(game, (from, to) -> {
            if (moves.incrementAndGet() == 4) {
                // An IOException passes through as checked; any other failure is cast to Error, so
                // a RuntimeException would end in a ClassCastException.
                if (failure instanceof IOException io) throw io;
                throw (Error) failure;
            }
            Files.move(from, to);
        });
    }

    @Test
    void lockIsExclusiveUntilTheGuardCloses() throws IOException {
        try (var guard = new UpdateTransaction(game).lock()) {
            // A second instance on the same folder is refused while the first guard is open, and
            // the next line shows the lock is free again after close.
            assertThrows(UpdateTransaction.StartupBlocked.class, () -> new UpdateTransaction(game).lock());
        }
        new UpdateTransaction(game).lock().close();
    }

    @Test
    void commitReplacesAndInstallsJars() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path batch = transaction.newBatch();
        transaction.commit(batch, stage(batch));
        // a.jar is gone in favour of a-2.jar, b.jar holds new content under its own name, and
        // c.jar is added.
        assertEquals(Map.of("a-2.jar", "new a", "b.jar", "new b", "c.jar", "new c"), mods());
        assertFalse(Files.exists(journal()));
        assertFalse(Files.exists(batch));
    }

    @Test
    void recoverRollsBackAnInterruptedCommit() throws IOException {
        UpdateTransaction crashing = failingOnFourthMove(new Error("crash"));
        Path batch = crashing.newBatch();
        List<UpdateTransaction.Entry> entries = stage(batch);
        // The Error escapes commit without cleanup, leaving the journal on disk as a real crash
        // would.
        assertThrows(Error.class, () -> crashing.commit(batch, entries));
        assertTrue(Files.exists(journal()));
        // A fresh instance works from the journal alone, restoring a.jar and b.jar and removing
        // the new jars.
        new UpdateTransaction(game).recover();
        assertEquals(OLD, mods());
        assertFalse(Files.exists(journal()));
        assertFalse(Files.exists(batch));
    }

    @Test
    void cleanupRemovesCompletedAndEmptyBatchesOnly() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path completed = transaction.newBatch();
        // A crash after a commit's receipt was written leaves the receipt and the backup.
        String hash = FilesSupport.sha256(write(completed.resolve("originals/0.jar"), "old a.jar"));
        write(completed.resolve("committed.json"), committedJournal(completed, List.of(new UpdateTransaction.Entry("a.jar", "a-2.jar", hash, hash))));
        // A UUID-named empty folder is treated as a batch and removed, while "not-a-batch" is
        // kept.
        Path empty = Files.createDirectory(completed.resolveSibling(UUID.randomUUID().toString()));
        Path other = Files.createDirectory(completed.resolveSibling("not-a-batch"));
        transaction.cleanupCompleted(log::add);
        assertFalse(Files.exists(completed));
        assertFalse(Files.exists(empty));
        assertTrue(Files.exists(other));
        assertEquals(List.of(), log);
    }

    @Test
    void discardStagedRemovesTheStagedBatch() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path batch = transaction.newBatch();
        write(UpdateTransaction.staged(batch, 0), "new a");
        write(UpdateTransaction.staged(batch, 1), "new b");
        transaction.discardStaged(batch, 2, log::add);
        assertFalse(Files.exists(batch));
        assertEquals(List.of(), log);
    }

    @Test
    void commitRefusesBeforeAnyMove() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path batch = transaction.newBatch();
        List<UpdateTransaction.Entry> entries = stage(batch);
        UpdateTransaction.Entry a = entries.get(0);
        // A batch outside the state folder, staged like the real one for the in-place b.jar.
        Path foreign = game.resolve(UUID.randomUUID().toString());
        Files.createDirectories(foreign.resolve("originals"));
        write(UpdateTransaction.staged(foreign, 0), "new b");
        write(game.resolve("mods/c.jar"), "installed c");
        // Three refusals: an oldHash that doesn't match the installed a.jar, a fresh install whose
        // target mods/c.jar already exists, and a batch outside the state folder. Each must throw
        // before mods changes or a journal is written.
        for (var refused : List.of(
                Map.entry(batch, List.of(new UpdateTransaction.Entry(a.original(), a.replacement(), a.newHash(), a.newHash()))),
                Map.entry(batch, entries),
                Map.entry(foreign, List.of(entries.get(1))))) {
            assertThrows(IOException.class, () -> transaction.commit(refused.getKey(), refused.getValue()));
            assertEquals(Map.of("a.jar", "old a.jar", "b.jar", "old b.jar", "c.jar", "installed c"), mods());
            assertFalse(Files.exists(journal()));
        }
    }

    @Test
    void failedMoveRollsBackTheCommit() throws IOException {
        UpdateTransaction failing = failingOnFourthMove(new IOException("disk full"));
        Path batch = failing.newBatch();
        List<UpdateTransaction.Entry> entries = stage(batch);
        IOException error = assertThrows(IOException.class, () -> failing.commit(batch, entries));
        // The IOException is handled inside commit, which undoes the finished moves and reports it
        // in the message.
        assertTrue(error.getMessage().contains("rolled back"));
        assertEquals(OLD, mods());
        assertFalse(Files.exists(journal()));
    }

    @Test
    void recoverArchivesACommittedJournalAndBlocksOnOutsideChanges() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path batch = transaction.newBatch();
        List<UpdateTransaction.Entry> entries = stage(batch);
        // A crash after the commit point: every move is done and the journal says committed.
        Files.move(game.resolve("mods/a.jar"), batch.resolve("originals/0.jar"));
        Files.move(UpdateTransaction.staged(batch, 0), game.resolve("mods/a-2.jar"));
        write(journal(), committedJournal(batch, entries.subList(0, 1)));
        // A committed journal keeps the new state, so a-2.jar stays and b.jar is untouched.
        transaction.recover();
        assertEquals(Map.of("a-2.jar", "new a", "b.jar", "old b.jar"), mods());
        assertFalse(Files.exists(journal()));

        UpdateTransaction crashing = failingOnFourthMove(new Error("crash"));
        Path next = crashing.newBatch();
        List<UpdateTransaction.Entry> again = stage(next);
        // Deleting a-2.jar frees the name again, since an occupied target is refused before any
        // move.
        Files.delete(game.resolve("mods/a-2.jar"));
        assertThrows(Error.class, () -> crashing.commit(next, again));
        // The file now differs from what the crashed commit left, so recover refuses with
        // StartupBlocked and keeps the journal for later.
        write(game.resolve("mods/a-2.jar"), "edited by hand");
        assertThrows(UpdateTransaction.StartupBlocked.class, transaction::recover);
        assertTrue(Files.exists(journal()));
    }

    @Test
    void discardStagedKeepsBatchesItCannotVouchFor() throws IOException {
        UpdateTransaction transaction = new UpdateTransaction(game);
        // One unrelated file and one backup under originals, neither of which discardStaged was
        // told about.
        for (String extra : List.of("notes.txt", "originals/0.jar")) {
            Path batch = transaction.newBatch();
            write(UpdateTransaction.staged(batch, 0), "new a");
            write(batch.resolve(extra), "kept");
            // The count of 1 covers only staged file 0, and the extra file keeps the whole batch,
            // staged copy included; each refusal logs one message, two in all.
            transaction.discardStaged(batch, 1, log::add);
            assertTrue(Files.exists(batch.resolve(extra)) && Files.exists(UpdateTransaction.staged(batch, 0)));
        }
        assertEquals(2, log.size());
    }
}
