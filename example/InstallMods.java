/*
 * Runs one update pass for the game folder given as the first argument: it prints the config,
 * takes the updater lock, settles any earlier batch, then stages and commits the jars named in the
 * remaining arguments. Each jar is copied into a new batch and recorded as an Entry with the
 * SHA-256 of its staged copy and, for a replacement, of the jar it replaces in mods. The whole
 * list is committed at once. A copy or hash failure discards the staged files instead, and a
 * blocked startup exits with status 1.
 */
import dev.tc4.updater.FilesSupport;
import dev.tc4.updater.UpdateTransaction;
import dev.tc4.updater.UpdaterConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's side of an update: GAME_DIR, then NEW_JAR (a fresh install under its own name)
 * or NEW_JAR=INSTALLED_NAME (replaces that jar in mods/), any number of times.
 */
public class InstallMods {
    public static void main(String[] args) throws IOException {
        Path game = Path.of(args[0]);
        System.out.println(UpdaterConfig.read(game));
        UpdateTransaction transaction = new UpdateTransaction(game);
        try (UpdateTransaction.Guard guard = transaction.lock()) {
            // Recovery and cleanup run under the lock before any new batch, so an interrupted
            // earlier commit is settled first; with only GAME_DIR given, nothing else happens.
            transaction.recover();
            transaction.cleanupCompleted(System.out::println);
            if (args.length == 1) return;
            Path batch = transaction.newBatch();
            List<UpdateTransaction.Entry> entries = new ArrayList<>();
            try {
                for (int i = 1; i < args.length; i++) {
                    // A limit of 2 splits only at the first '=', so "x.jar=y=z.jar" replaces the
                    // installed y=z.jar, while an argument without '=' leaves one part and means a
                    // fresh install.
                    String[] parts = args[i].split("=", 2);
                    // One entry is added per pass, so entries.size() is i - 1 and staged file k
                    // pairs with entry k.
                    Path jar = Path.of(parts[0]), staged = UpdateTransaction.staged(batch, entries.size());
                    Files.copy(jar, staged);
                    String original = parts.length == 2 ? parts[1] : null;
                    // Hashing the installed jar throws if it is missing, which sends the run to
                    // the catch block before anything is committed.
                    String oldHash = original == null ? null : FilesSupport.sha256(game.resolve("mods").resolve(original));
                    entries.add(new UpdateTransaction.Entry(original, jar.getFileName().toString(), oldHash, FilesSupport.sha256(staged)));
                }
                transaction.commit(batch, entries);
                for (UpdateTransaction.Entry entry : entries)
                    System.out.println("Installed " + entry.replacement() + (entry.original() == null ? "" : " in place of " + entry.original()));
            } catch (IOException error) {
                // The count passed is the number of jars requested, not the number already copied
                // when the failure happened.
                transaction.discardStaged(batch, args.length - 1, System.out::println);
                System.out.println("Update refused: " + error.getMessage());
            }
        } catch (UpdateTransaction.StartupBlocked blocked) {
            // Thrown by lock when another holder has it, or by recover when the folder can't be
            // settled.
            System.err.println(blocked.getMessage());
            System.exit(1);
        }
    }
}
