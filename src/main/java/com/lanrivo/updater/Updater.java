/*
 * Checks a remote manifest against the version recorded in update-state.json and, after the user
 * agrees, installs the new package into the client folder. main fetches the manifest through
 * Https, shows the changelog through UpdatePrompt and downloads the zip with a progress window. It
 * then checks the zip's SHA-256, unpacks every entry into memory with unzip, and only then lets
 * install write the files and delete those the previous install listed but the new package lacks.
 * The UpdateState object is shared: install rewrites its file list, and main then sets the version
 * and saves it. Any Exception ends the run with an error message shown through UpdatePrompt.
 */
package com.lanrivo.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Updater {
    /**
     * Default manifest address, used only when the system property updater.manifest is unset.
     */
    private static final String MANIFEST = "https://updates.example/manifest.json";
    /**
     * Byte caps handed to Https: 1048576 (1 MiB) for the manifest and 512 × 1048576 = 536870912
     * for the package.
     */
    private static final long MANIFEST_LIMIT = 1048576L;
    private static final long PACKAGE_LIMIT = 512L * 1048576L;

    private Updater() {
    }

    public static void main(String[] args) {
        // Without an argument the client folder is the working directory.
        File folder = new File(args.length > 0 ? args[0] : ".");
        File stateFile = new File(folder, "update-state.json");
        UpdateState state = UpdateState.read(stateFile);
        try {
            JsonObject manifest = new JsonParser().parse(new String(
                    Https.get(System.getProperty("updater.manifest", MANIFEST), MANIFEST_LIMIT),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String version = manifest.get("version").getAsString();
            // A matching recorded version ends the run before any dialog or write, so repeated
            // runs are no-ops once an update is installed.
            if (version.equals(state.version)) {
                return;
            }
            List<String> changelog = new ArrayList<>();
            for (JsonElement item : manifest.getAsJsonArray("changelog")) {
                changelog.add(item.getAsString());
            }
            if (!UpdatePrompt.confirm(state.version, version, changelog)) {
                return;
            }
            UpdatePrompt.Progress progress = UpdatePrompt.progress("客户端更新",
                    manifest.has("size") ? manifest.get("size").getAsLong() : -1);
            Map<String, byte[]> entries;
            try {
                // The finally block closes the progress window whether the download, the digest
                // check or unzip throws.
                byte[] zip = Https.download(manifest.get("url").getAsString(), PACKAGE_LIMIT, progress);
                // sha256 yields lowercase hex, so an uppercase digest in the manifest still
                // matches.
                if (!sha256(zip).equalsIgnoreCase(manifest.get("sha256").getAsString())) {
                    throw new IOException("更新包校验失败");
                }
                entries = unzip(zip);
            } finally {
                progress.close();
            }
            // The version is set and saved only after install returns, so if install throws, the
            // state file keeps the old version and the next run offers the update again.
            install(folder, entries, state);
            state.version = version;
            state.write(stateFile);
        } catch (Exception ex) {
            // Exceptions without a message show their class name instead of "null".
            UpdatePrompt.error(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
        }
    }

    // Reads every file entry before anything is written, so a broken package changes nothing.
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            byte[] buffer = new byte[16384];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped because install creates parent folders itself.
                if (entry.isDirectory()) {
                    continue;
                }
                // Normalising first catches escapes hidden mid-path: "lib/../../x" becomes "../x"
                // and is rejected, while "lib/./b.txt" becomes "lib/b.txt" and passes.
                Path name = Paths.get(entry.getName()).normalize();
                if (name.getRoot() != null || name.startsWith("..")) {
                    throw new IOException("不允许的文件路径：" + entry.getName());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int length;
                // ZipInputStream returns -1 at the end of the current entry, not the whole
                // archive.
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // LinkedHashMap keeps the archive's order; a repeated name keeps its first
                // position but the later entry's bytes.
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    private static void install(File folder, Map<String, byte[]> entries, UpdateState state) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            File target = new File(folder, entry.getKey());
            // The absolute form always has a parent, so nested names such as lib/b.txt get their
            // folders created.
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(target.toPath(), entry.getValue());
            files.put(entry.getKey(), sha256(entry.getValue()));
        }
        // Runs after all new files are written: a state listing old.txt, with a package holding
        // a.txt and lib/b.txt, deletes old.txt.
        for (String old : state.files.keySet()) {
            if (!files.containsKey(old)) {
                Files.deleteIfExists(new File(folder, old).toPath());
            }
        }
        // Only the in-memory state changes here; main persists it afterwards.
        state.files.clear();
        state.files.putAll(files);
    }

    /**
     * Each digest byte becomes two lowercase hex digits, 64 characters in all; negative bytes
     * format unsigned, so -1 gives "ff".
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
