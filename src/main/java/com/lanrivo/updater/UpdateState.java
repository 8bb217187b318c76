/*
 * Holds the installed client version and a map from string keys to string values, stored as a JSON
 * object with "version" and "files". read() returns defaults when the file is missing and keeps
 * whatever it parsed before an error. write() writes a temporary file next to the target and moves
 * it into place.
 */
package com.lanrivo.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

final class UpdateState {
    /**
     * The default when the file is missing or has no primitive "version".
     */
    String version = "R0.0.0";
    /**
     * A LinkedHashMap keeps insertion order, so write() emits entries in the order they were read
     * or added.
     */
    final Map<String, String> files = new LinkedHashMap<>();

    static UpdateState read(File file) {
        UpdateState state = new UpdateState();
        if (!file.isFile()) {
            return state;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // If the root is not a JSON object, or the JSON cannot be parsed, an exception is
            // thrown and swallowed, leaving the defaults.
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            if (root.has("version") && root.get("version").isJsonPrimitive()) {
                state.version = root.get("version").getAsString();
            }
            if (root.has("files") && root.get("files").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("files").entrySet()) {
                    // A value that is an object or array makes getAsString throw, which stops the
                    // loop; entries already put, and the version read earlier, remain.
                    state.files.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Throwable ignored) {
        }
        return state;
    }

    void write(File file) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        JsonObject map = new JsonObject();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            map.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("files", map);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temporary file sits in the same directory, so the move below stays within one file
        // system.
        File temp = new File(parent, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(root.toString());
        }
        try {
            // An atomic replace is tried first; if the file system refuses it, a plain replacing
            // move is used instead.
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
