package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** File checks and crash-safe writes shared by the config and the update journal. */
public final class FilesSupport {
    private FilesSupport() {}

    /** Links are not followed, so a symlink, a folder or a missing file all fail. */
    static void regularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file: " + path);
    }

    /**
     * The bytes go to a forced temporary file in the same folder, which is then moved over the
     * target atomically, so a crash leaves either the old content or the new.
     */
    static void writeAtomic(Path target, byte[] content) throws IOException {
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(content);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** Reads the whole stream, failing when it holds more than limit bytes. */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        byte[] content = input.readNBytes(limit + 1);
        if (content.length > limit) throw new IOException("Input exceeds " + limit + " bytes");
        return content;
    }

    /** The file's SHA-256 as 64 lowercase hex characters, the form journals record. */
    public static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
        try (var input = new DigestInputStream(Files.newInputStream(path), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Accepts only one plain file name, so a name resolved against mods stays inside it. */
    static void filename(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) throw new IOException("Invalid mod filename: " + name);
    }
}
