/*
 * Replaces mod jars in the mods directory as a journaled batch that can be finished or undone
 * after a crash. A caller takes the lock, creates a batch with newBatch, fills its numbered staged
 * slots and calls commit. commit writes an uncommitted journal to active.json before moving
 * anything, swaps each original for its staged jar, then marks the journal committed. On a later
 * start, recover rolls back an uncommitted journal or accepts a committed one, and archive turns
 * it into a receipt inside the batch. Cleanup deletes batch leftovers only when every file matches
 * what the journal or caller expects.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Crash-safe directory-operation journal for replacing mod jars. */
public final class UpdateTransaction {
    /**
     * One shared Gson instance turns Journal records to and from JSON for both the live journal
     * and the receipts.
     */
    private static final Gson JSON = new Gson();
    private final Path mods;
    private final Path state;
    /**
     * Whether this file exists is the signal that a batch may be unfinished: recover acts on it,
     * and cleanupCompleted and discardStaged do nothing while it exists.
     */
    private final Path journal;
    /**
     * Only commit's forward moves go through this; rollback restores backups with Files.move
     * directly.
     */
    private final Mover mover;

    @FunctionalInterface
    interface Mover {
        void move(Path from, Path to) throws IOException;
    }

    /**
     * An entry's position in the list picks its slot names, staged/i.jar and originals/i.jar. A
     * null original means a new install that displaces nothing, and validate then requires oldHash
     * to be null too. Hashes are 64 lowercase hex characters compared against FilesSupport.sha256.
     */
    public record Entry(String original, String replacement, String oldHash, String newHash) {}
    /**
     * id is the batch directory name under transactions. committed stays false while any move may
     * still be missing.
     */
    private record Journal(String id, boolean committed, List<Entry> entries) {}

    /** Thrown when launching must not proceed, e.g. on lock contention or untrusted update state. */
    public static final class StartupBlocked extends RuntimeException {
        public StartupBlocked(String message, Throwable cause) {
            super(message, cause);
        }

        public StartupBlocked(String message) {
            super(message);
        }
    }

    public record Guard(FileChannel channel, FileLock lock) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            // The finally closes the channel even when releasing the lock throws.
            try { lock.release(); } finally { channel.close(); }
        }
    }

    public UpdateTransaction(Path gameDirectory) {
        // With ATOMIC_MOVE, Files.move throws when the move cannot be atomic, so a jar is never
        // half-copied into place.
        this(gameDirectory, (from, to) -> Files.move(from, to, StandardCopyOption.ATOMIC_MOVE));
    }

    /**
     * Accepts a substitute Mover, which changes only how commit performs its forward moves.
     */
    UpdateTransaction(Path gameDirectory, Mover mover) {
        // Absolute, normalized paths let commit and discardStaged compare caller-supplied batch
        // paths with equals against paths built here.
        Path root = gameDirectory.toAbsolutePath().normalize();
        this.mods = root.resolve("mods");
        this.state = root.resolve(".thaumcraftupdater");
        this.journal = state.resolve("active.json");
        this.mover = mover;
    }

    /**
     * The returned Guard holds an exclusive lock on update.lock until it is closed. The other
     * public methods do not check for it themselves.
     */
    public Guard lock() throws IOException {
        if (Files.isSymbolicLink(mods) || Files.isSymbolicLink(state)) throw new IOException("Symlinked updater/mods directories are unsupported");
        Files.createDirectories(state);
        Path lockPath = state.resolve("update.lock");
        if (Files.isSymbolicLink(lockPath)) throw new IOException("Symlinked updater lock");
        FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            // tryLock returns null when another process already holds the lock.
            if (lock == null) throw new StartupBlocked("Another process is updating this game directory. Close that launch before retrying.");
            return new Guard(channel, lock);
        } catch (OverlappingFileLockException error) {
            channel.close();
            throw new StartupBlocked("Another updater holds this game directory", error);
        } catch (RuntimeException | IOException error) {
            channel.close();
            throw error;
        }
    }

    /**
     * Each call makes a new UUID-named batch. createDirectories also creates the transactions
     * folder, while createDirectory fails if originals already exists.
     */
    public Path newBatch() throws IOException {
        Path batches = state.resolve("transactions");
        if (Files.isSymbolicLink(batches)) throw new IOException("Symlinked transaction directory");
        Path batch = batches.resolve(UUID.randomUUID().toString());
        Files.createDirectories(batch.resolve("staged"));
        Files.createDirectory(batch.resolve("originals"));
        return batch;
    }

    /**
     * For example, index 2 maps to staged/2.jar, and its backup to originals/2.jar.
     */
    public static Path staged(Path batch, int index) { return batch.resolve("staged/" + index + ".jar"); }
    private static Path backup(Path batch, int index) { return batch.resolve("originals/" + index + ".jar"); }

    /** Finishes or rolls back an interrupted update and blocks launch if state cannot be trusted. */
    public void recover() {
        // NOFOLLOW_LINKS makes a symlinked journal count as present, and regularFile then rejects
        // it.
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            FilesSupport.regularFile(journal);
            Journal saved = readJournal(journal);
            Path batch = validate(saved);
            // A committed journal means every move finished, so the new mods stay and only
            // archiving is left.
            if (!saved.committed) rollback(saved, batch);
            archive(saved, batch);
        } catch (IOException | RuntimeException error) {
            // The journal stays in place, so the same recovery runs again on the next attempt.
            throw new StartupBlocked("Cannot recover an interrupted mod update. Preserve .thaumcraftupdater and resolve the reported file conflict before launching.", error);
        }
    }

    /** Move each displaced original away first, then promote its staged file. */
    public void commit(Path batch, List<Entry> entries) throws IOException {
        // validate rebuilds the batch path from this id. The equality check holds only for a
        // directory with a lowercase UUID name directly under transactions; any other path fails
        // with Invalid staging directory.
        Journal saved = new Journal(batch.getFileName().toString(), false, List.copyOf(entries));
        if (!batch.equals(validate(saved))) throw new IOException("Invalid staging directory");
        // This preflight runs before the journal exists, so a hash mismatch or name clash here
        // leaves mods and state untouched.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.original != null) requireHash(mods.resolve(entry.original), entry.oldHash);
            requireHash(staged(batch, i), entry.newHash);
            Path destination = mods.resolve(entry.replacement);
            // An existing destination is allowed only when it is the entry's own original, which
            // the loop below moves out of the way first.
            if (!entry.replacement.equals(entry.original) && Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Destination already exists: " + destination);
        }
        // The uncommitted journal must be on disk before the first move, so a crash partway
        // through the loop is rolled back by recover.
        FilesSupport.writeAtomic(journal, JSON.toJson(saved).getBytes(StandardCharsets.UTF_8));
        int i = 0;
        try {
            for (; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                // Moving the original out first frees its name when the replacement keeps the same
                // filename.
                if (entry.original != null) mover.move(mods.resolve(entry.original), backup(batch, i));
                mover.move(staged(batch, i), mods.resolve(entry.replacement));
            }
            Journal committed = new Journal(saved.id, true, saved.entries);
            // After this write, a crash makes recover keep the new mods instead of rolling back.
            FilesSupport.writeAtomic(journal, JSON.toJson(committed).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            try {
                rollback(saved, batch);
                archive(saved, batch);
            } catch (IOException | RuntimeException recoveryFailure) {
                // The replacement failure is kept as a suppressed exception on the rollback
                // failure, so both stay visible.
                recoveryFailure.addSuppressed(failure);
                throw new StartupBlocked("Mod replacement failed and rollback could not finish; launch stopped to prevent mixed versions.", recoveryFailure);
            }
            // A plain IOException here means the batch was fully rolled back and archived as
            // rolled-back.json.
            throw new IOException("Update rolled back; original mods restored", failure);
        }
        try {
            // If the receipt write or the journal deletion fails, the committed journal stays, and
            // the next recover archives it.
            archive(new Journal(saved.id, true, saved.entries), batch);
        } catch (IOException post) {
            // The mods are committed. The recovery journal remains intentionally so the next lock-holder can resume archival.
        }
    }

    private Path validate(Journal saved) throws IOException { return validate(saved, true); }

    /**
     * requireWorkingDirectories is false only for cleanupBatch, which may run after an earlier
     * pass already removed originals or staged.
     */
    private Path validate(Journal saved, boolean requireWorkingDirectories) throws IOException {
        // Rejects a null journal or id, an id not in lowercase UUID form, and entry lists that are
        // empty or longer than 64.
        if (saved == null || saved.id == null || !saved.id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") || saved.entries == null || saved.entries.isEmpty() || saved.entries.size() > 64) throw new IOException("Invalid transaction journal");
        Path batch = state.resolve("transactions").resolve(saved.id);
        // NOFOLLOW_LINKS rejects a symlink standing in for any of these directories.
        for (Path path : List.of(state, state.resolve("transactions"), batch)) if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + path);
        for (Path path : List.of(batch.resolve("originals"), batch.resolve("staged")))
            if ((requireWorkingDirectories || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + path);
        Set<String> originals = new HashSet<>();
        Set<String> replacements = new HashSet<>();
        for (Entry entry : saved.entries) {
            if (entry == null) throw new IOException("Missing transaction entry");
            if (entry.original != null) FilesSupport.filename(entry.original);
            FilesSupport.filename(entry.replacement);
            // Either both original and oldHash are null, or neither is; newHash is always
            // required.
            if (entry.original == null != (entry.oldHash == null) || entry.newHash == null || (entry.oldHash != null && !entry.oldHash.matches("[a-f0-9]{64}")) || !entry.newHash.matches("[a-f0-9]{64}")) throw new IOException("Invalid transaction hashes");
            // The && binds before the ||, so originals are checked only when present, while every
            // replacement is checked. Lowercasing makes Foo.jar and foo.jar count as duplicates.
            if (entry.original != null && !originals.add(entry.original.toLowerCase(Locale.ROOT)) || !replacements.add(entry.replacement.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate transaction filename");
        }
        for (Entry entry : saved.entries)
            if (originals.contains(entry.replacement.toLowerCase(Locale.ROOT)) && !entry.replacement.equals(entry.original)) throw new IOException("Cross-mod replacement filename collision");
        return batch;
    }

    private void rollback(Journal saved, Path batch) throws IOException {
        // This first pass only reads and hashes files, so an unexpected state throws before
        // anything is moved or deleted.
        for (int i = 0; i < saved.entries.size(); i++) {
            Entry entry = saved.entries.get(i);
            if (entry.original == null) {
                Path replacement = mods.resolve(entry.replacement);
                if (Files.exists(replacement, LinkOption.NOFOLLOW_LINKS)) requireHash(replacement, entry.newHash);
                continue;
            }
            Path original = mods.resolve(entry.original), replacement = mods.resolve(entry.replacement);
            Path backup = backup(batch, i);
            boolean hasBackup = Files.exists(backup, LinkOption.NOFOLLOW_LINKS);
            if (hasBackup) requireHash(backup, entry.oldHash);
            if (Files.exists(original, LinkOption.NOFOLLOW_LINKS)) {
                String hash = checkedHash(original);
                // Beyond the old content, the original's path may hold the new content only if a
                // backup exists and the replacement reuses the same name. That is the state after
                // both moves of a same-name entry.
                if (!hash.equals(entry.oldHash) && !(hasBackup && original.equals(replacement) && hash.equals(entry.newHash))) throw new IOException("Original file changed outside updater: " + original);
            } else if (!hasBackup) throw new IOException("Missing both original and backup: " + original);
            if (!replacement.equals(original) && Files.exists(replacement, LinkOption.NOFOLLOW_LINKS)) requireHash(replacement, entry.newHash);
        }
        // The second pass undoes entries in the reverse of commit's order.
        for (int i = saved.entries.size() - 1; i >= 0; i--) {
            Entry entry = saved.entries.get(i);
            // The first pass already checked that any such file has the new hash.
            if (entry.original == null) { Files.deleteIfExists(mods.resolve(entry.replacement)); continue; }
            Path original = mods.resolve(entry.original), replacement = mods.resolve(entry.replacement);
            Path backup = backup(batch, i);
            // When the name and both hashes are the same, the file may be the untouched original
            // itself, so it is kept. Deleting it without a backup would lose the old mod.
            if (Files.exists(replacement) && checkedHash(replacement).equals(entry.newHash) && !(replacement.equals(original) && entry.newHash.equals(entry.oldHash))) Files.delete(replacement);
            // Only a missing original is restored. The first pass proved that the backup exists
            // and has the old hash in that case.
            if (!Files.exists(original)) Files.move(backup, original, StandardCopyOption.ATOMIC_MOVE);
            // Each entry must end with the old content at its original name, or rollback fails.
            requireHash(original, entry.oldHash);
        }
    }

    private void archive(Journal saved, Path batch) throws IOException {
        // The receipt is written before the journal is deleted. A crash between the two leaves the
        // journal, so recover archives the batch again.
        FilesSupport.writeAtomic(batch.resolve(saved.committed ? "committed.json" : "rolled-back.json"), JSON.toJson(saved).getBytes(StandardCharsets.UTF_8));
        // Deleting the live journal ends recovery for this batch.
        Files.delete(journal);
        try { cleanupBatch(saved, batch); } catch (IOException ignored) {
            // Allowlisted residue is harmless; a future lock-holder may resume cleanup.
        }
    }

    /** Remove receipts and leftovers of completed batches. */
    public void cleanupCompleted(Consumer<String> log) {
        // A live journal means recovery is still pending, and its batch must not be touched.
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        Path batches = state.resolve("transactions");
        if (!Files.exists(batches, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            if (!Files.isDirectory(batches, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transactions directory");
            List<Path> paths;
            try (var files = Files.list(batches)) { paths = files.toList(); }
            for (Path batch : paths) {
                // Entries whose names are not lowercase UUIDs are skipped and left as they are.
                if (!batch.getFileName().toString().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) continue;
                try {
                    if (!Files.isDirectory(batch, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + batch);
                    Path receipt = batch.resolve("committed.json");
                    if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) receipt = batch.resolve("rolled-back.json");
                    if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) {
                        // A batch without a receipt is removed only when empty. A fresh batch
                        // still holds its originals and staged folders, so it survives.
                        try (var files = Files.list(batch)) { if (files.findAny().isEmpty()) Files.delete(batch); }
                        continue;
                    }
                    Journal saved = readJournal(receipt);
                    // The receipt's filename must agree with the committed flag stored inside it.
                    if (!receipt.getFileName().toString().equals(saved.committed ? "committed.json" : "rolled-back.json")) throw new IOException("Receipt outcome mismatch");
                    cleanupBatch(saved, batch);
                } catch (IOException | RuntimeException error) {
                    // A failure affects only this batch; the loop continues with the others.
                    log.accept("Deferred transaction cleanup: " + error.getMessage());
                }
            }
        } catch (IOException | RuntimeException error) {
            log.accept("Deferred transaction cleanup: " + error.getMessage());
        }
    }

    private static Journal readJournal(Path path) throws IOException {
        FilesSupport.regularFile(path);
        try (var input = Files.newInputStream(path)) {
            // Reads at most 1 << 20 bytes, which is 1,048,576, of journal text before parsing.
            return JSON.fromJson(new String(FilesSupport.readBounded(input, 1 << 20), StandardCharsets.UTF_8), Journal.class);
        }
    }

    private void cleanupBatch(Journal saved, Path batch) throws IOException {
        // The receipt must describe this exact batch directory, or nothing is deleted.
        if (!batch.equals(validate(saved, false))) throw new IOException("Receipt directory mismatch");
        String receiptName = saved.committed ? "committed.json" : "rolled-back.json";
        Map<Path, String> expected = new LinkedHashMap<>();
        for (int i = 0; i < saved.entries.size(); i++) {
            Entry entry = saved.entries.get(i);
            // Only entries that displaced an original have a backup slot. Every entry has a staged
            // slot.
            if (entry.oldHash != null) expected.put(backup(batch, i), entry.oldHash);
            expected.put(staged(batch, i), entry.newHash);
        }
        Set<String> allowed = Set.of("originals", "staged", receiptName);
        try (var files = Files.list(batch)) {
            // Only the two working folders and the matching receipt may sit at the top of the
            // batch.
            for (Path path : files.toList()) if (!allowed.contains(path.getFileName().toString())) throw new IOException("Unexpected transaction file: " + path);
        }
        Path receipt = batch.resolve(receiptName);
        FilesSupport.regularFile(receipt);
        for (String folder : List.of("originals", "staged")) {
            Path directory = batch.resolve(folder);
            if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) continue;
            try (var files = Files.list(directory)) {
                for (Path path : files.toList()) {
                    // Each leftover file must be an expected slot holding exactly the recorded
                    // hash. For example, a backup left behind after a commit must still hash to
                    // its oldHash.
                    if (!expected.containsKey(path)) throw new IOException("Unexpected transaction file: " + path);
                    requireHash(path, expected.get(path));
                }
            }
        }
        // The receipt is deleted after the slots and folders and just before the batch. An
        // interrupted pass therefore either keeps a receipt to resume from or leaves an empty
        // batch, which cleanupCompleted removes.
        for (Path path : expected.keySet()) Files.deleteIfExists(path);
        Files.deleteIfExists(batch.resolve("originals"));
        Files.deleteIfExists(batch.resolve("staged"));
        Files.delete(receipt);
        Files.delete(batch);
    }

    /** Cancel a pre-commit transaction by removing only its expected staged downloads. */
    public void discardStaged(Path batch, int count, Consumer<String> log) {
        // Does nothing while a journal is live or the batch is already gone.
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS) || !Files.exists(batch, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // The batch must be a direct child of transactions, compared by path equality with the
            // normalized state path.
            if (!batch.getParent().equals(state.resolve("transactions")) || !Files.isDirectory(batch, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Unsafe staging directory");
            // Already archived by a commit or rollback.
            if (Files.exists(batch.resolve("committed.json")) || Files.exists(batch.resolve("rolled-back.json"))) return;
            for (String directory : List.of("originals", "staged"))
                if (!Files.isDirectory(batch.resolve(directory), LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe staging subdirectory");
            // A backup means commit has already moved an original, so the batch needs recovery
            // rather than discarding.
            try (var files = Files.list(batch.resolve("originals"))) {
                if (files.findAny().isPresent()) throw new IOException("Original backups still require recovery");
            }
            try (var files = Files.list(batch)) {
                if (files.anyMatch(path -> !Set.of("originals", "staged").contains(path.getFileName().toString())))
                    throw new IOException("Unexpected staging file");
            }
            Set<Path> expected = new HashSet<>();
            // Only slots 0 through count - 1 may be deleted. Any other file in staged aborts the
            // whole discard.
            for (int i = 0; i < count; i++) expected.add(staged(batch, i));
            try (var files = Files.list(batch.resolve("staged"))) {
                for (Path path : files.toList()) {
                    if (!expected.contains(path)) throw new IOException("Unexpected staged download");
                    // Regular files only; a link or directory in a staged slot aborts the discard.
                    FilesSupport.regularFile(path);
                }
            }
            for (Path path : expected) Files.deleteIfExists(path);
            Files.delete(batch.resolve("staged"));
            Files.delete(batch.resolve("originals"));
            Files.delete(batch);
        } catch (IOException | RuntimeException error) {
            log.accept("Could not discard staged downloads: " + error.getMessage());
        }
    }

    private static String checkedHash(Path path) throws IOException {
        // Hashing refuses anything that regularFile rejects, so links and directories are never
        // hashed.
        FilesSupport.regularFile(path);
        return FilesSupport.sha256(path);
    }

    private static void requireHash(Path path, String expected) throws IOException {
        if (!checkedHash(path).equals(expected)) throw new IOException("File changed or checksum failed: " + path);
    }
}
