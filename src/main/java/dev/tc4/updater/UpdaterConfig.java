/*
 * Reads the updater's TOML settings from config/thaumcraftupdater.toml, creating the file with
 * defaults when it is missing. The one-shot installOnce list is written back empty before any
 * validation, so it is consumed even when validation then fails. Missing optional keys are
 * appended as commented defaults.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

public record UpdaterConfig(boolean includeUnstable, boolean allowMajorUpdates, List<String> installOnce) {
    /**
     * List.copyOf rejects a null list or null elements and keeps the record's list unmodifiable.
     */
    public UpdaterConfig { installOnce = List.copyOf(installOnce); }
    public UpdaterConfig(boolean includeUnstable, boolean allowMajorUpdates) { this(includeUnstable, allowMajorUpdates, List.of()); }

    private static final String MAJOR_DEFAULT = """
# Allow updates that change x in w.x.y[.z]. / 允许自动更新主版本号 x 发生变化的版本。
allowMajorUpdates = false
""";

    private static final String INSTALL_DEFAULT = """
# Install these missing series modids once; cleared on every run, even on failure.
# 一次性安装缺失的系列模组；运行一次即清空，失败也不保留。
installOnce = []
""";

    public static UpdaterConfig read(Path gameDirectory) throws IOException {
        Path config = gameDirectory.resolve("config/thaumcraftupdater.toml");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            // CREATE_NEW makes this write fail instead of overwriting a file created between the
            // exists check and the write.
            Files.writeString(config, """
# Include unstable four-part releases. Stable releases are always considered.
includeUnstable = false

""" + MAJOR_DEFAULT + "\n" + INSTALL_DEFAULT, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        FilesSupport.regularFile(config);
        String text = Files.readString(config, StandardCharsets.UTF_8);
        try {
            CommentedConfig parsed = new TomlParser().parse(text);
            Object requested = parsed.getOrElse("installOnce", List.of());
            boolean addInstallDefault = !parsed.contains("installOnce");
            // Any installOnce value other than an empty list is replaced by an empty list before
            // type checks. A malformed value is cleared on disk and then rejected below.
            if (!addInstallDefault && !(requested instanceof List<?> list && list.isEmpty())) {
                parsed.set("installOnce", List.of());
                text = new TomlWriter().writeToString(parsed);
                FilesSupport.writeAtomic(config, text.getBytes(StandardCharsets.UTF_8));
            }
            Object unstable = parsed.get("includeUnstable");
            Object major = parsed.get("allowMajorUpdates");
            boolean addMajorDefault = !parsed.contains("allowMajorUpdates");
            // allowMajorUpdates may be missing but not mistyped, and no keys beyond the three
            // known ones are allowed.
            if (!(unstable instanceof Boolean) || !(addMajorDefault || major instanceof Boolean) || !Set.of("includeUnstable", "allowMajorUpdates", "installOnce").containsAll(parsed.valueMap().keySet()) || !(requested instanceof List<?> items) || items.stream().anyMatch(item -> !(item instanceof String)))
                throw new IOException("Expected boolean includeUnstable/allowMajorUpdates and a string array installOnce in " + config);
            String defaults = (addMajorDefault ? "\n" + MAJOR_DEFAULT : "") + (addInstallDefault ? "\n" + INSTALL_DEFAULT : "");
            // Defaults are appended to text, which already reflects any installOnce rewrite above.
            if (!defaults.isEmpty()) FilesSupport.writeAtomic(config, (text + defaults).getBytes(StandardCharsets.UTF_8));
            // A missing allowMajorUpdates means false, and the && skips the cast of its null
            // value. For example, installOnce = ["a", "b", "a"] yields [a, b].
            return new UpdaterConfig((Boolean) unstable, !addMajorDefault && (Boolean) major, items.stream().map(String.class::cast).distinct().toList());
        } catch (RuntimeException error) {
            // Parser and type errors are rethrown as an IOException naming the config file.
            throw new IOException("Invalid updater configuration: " + config, error);
        }
    }
}
