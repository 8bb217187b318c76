/*
 * Exercises Updater.main end to end against an HTTPS file server started from stubs in a separate
 * JVM. The served folder and the server are shared by all tests, while each test gets a fresh
 * client folder holding old.txt and a state recording R1.0.0. A test publishes a zip and manifest
 * into the served folder, runs the updater on a background thread, and answers its dialogs by
 * finding buttons or panes by text among the showing windows. It then joins the thread and checks
 * the client folder, often by comparing snapshots of every file's contents taken before and after.
 */
package com.lanrivo.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs Updater.main against the stand-in in stubs/ and answers its dialogs as a person would.
@Timeout(30)
class UpdaterTest {
    /**
     * Contents of the two packaged files, also used to compute the digests expected in the state
     * file.
     */
    private static final String A = "客户端 R1.1.0";
    private static final String B = "核心库 R1.1.0";
    private static Process server;
    private static Path served;
    private static String base;

    @TempDir
    Path client;
    private File stateFile;
    private Thread run;

    @BeforeAll
    static void startServer() throws Exception {
        served = Files.createTempDirectory("served");
        int port;
        // Port 0 asks the OS for a free port; the socket is closed so the server process can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The stub runs as a single source file, so the working directory must be the project
        // root; stderr is merged so a startup failure also reaches the line read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                String.valueOf(port), served.toString()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test sends a request before it is
        // listening.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        base = "https://updates.example:" + port + "/";
        // Updater.main reads this property in place of its built-in manifest address.
        System.setProperty("updater.manifest", base + "manifest.json");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void installOld() throws Exception {
        // The state lists old.txt with its digest, so a successful install must delete it as
        // absent from the new package.
        stateFile = client.resolve("update-state.json").toFile();
        Files.write(client.resolve("old.txt"), "old".getBytes(StandardCharsets.UTF_8));
        UpdateState state = new UpdateState();
        state.version = "R1.0.0";
        state.files.put("old.txt", sha256("old".getBytes(StandardCharsets.UTF_8)));
        state.write(stateFile);
    }

    @Test
    void updateInstallsThePackageAndASecondRunDoesNothing() throws Exception {
        publish(base + "client.zip", null);
        start();
        click("立即更新");
        run.join();
        assertEquals(A, read("a.txt"));
        assertEquals(B, read("lib/b.txt"));
        // old.txt is gone because it was in the old file list but not in the package.
        assertFalse(Files.exists(client.resolve("old.txt")));
        UpdateState state = UpdateState.read(stateFile);
        assertEquals("R1.1.0", state.version);
        Map<String, String> expected = new TreeMap<>();
        expected.put("a.txt", sha256(A.getBytes(StandardCharsets.UTF_8)));
        expected.put("lib/b.txt", sha256(B.getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, new TreeMap<>(state.files));

        Map<String, String> before = snapshot();
        // Called on the test thread because the versions now match, so main returns before any
        // dialog; a prompt here would block until the timeout.
        Updater.main(new String[] { client.toString() });
        assertEquals(before, snapshot());
    }

    @Test
    void skipWritesNothing() throws Exception {
        publish(base + "client.zip", null);
        // The snapshot is taken after publishing, since the served folder lies outside the client
        // folder and only the client is compared.
        Map<String, String> before = snapshot();
        start();
        click("跳过本次更新");
        run.join();
        assertEquals(before, snapshot());
    }

    @Test
    void failuresShowTheReasonAndChangeNothing() throws Exception {
        Map<String, String> before = snapshot();
        // A digest of "00" can never equal the package's, so the checksum check fails.
        publish(base + "client.zip", "00");
        assertEquals("更新包校验失败", failure(true));
        // The entry name climbs out of the client folder into a sibling path, which unzip must
        // reject before anything is written.
        String outside = "../" + client.getFileName() + "-a.txt";
        publish(base + "client.zip", null, outside);
        assertEquals("不允许的文件路径：" + outside, failure(true));
        assertFalse(Files.exists(client.resolve(outside)));
        // The test expects a plain-http address and a foreign host to be refused with the same
        // message.
        publish("http://updates.example/client.zip", null);
        assertEquals("不允许的更新地址", failure(true));
        publish("https://other.example/client.zip", null);
        assertEquals("不允许的更新地址", failure(true));
        // 1048577 bytes is one past the manifest cap; failure(false) is used because the error
        // comes before any prompt.
        Files.write(served.resolve("manifest.json"), new byte[1048577]);
        assertEquals("更新包超出大小限制", failure(false));
        Files.delete(served.resolve("manifest.json"));
        // With the manifest deleted, the stub answers 404.
        assertEquals("更新服务器返回 404", failure(false));
        // None of the six failures may change any file in the client folder, the state file
        // included.
        assertEquals(before, snapshot());
    }

    @Test
    void unreadableStateCountsAsNothingInstalled() throws Exception {
        publish(base + "client.zip", null);
        Files.write(stateFile.toPath(), "{kaputt".getBytes(StandardCharsets.UTF_8));
        start();
        // An unparseable state must be shown as version R0.0.0; waiting for this label also proves
        // the prompt is up.
        find(JLabel.class, label -> "当前客户端版本：R0.0.0".equals(label.getText()));
        click("立即更新");
        run.join();
        assertEquals("R1.1.0", UpdateState.read(stateFile).version);
        // old.txt survives because the unreadable state listed no files for install to delete.
        assertTrue(Files.exists(client.resolve("old.txt")));
    }

    private String failure(boolean asked) throws Exception {
        start();
        if (asked) {
            click("立即更新");
        }
        // Any showing option pane is taken to be the error dialog.
        JOptionPane pane = find(JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        // Setting the value on the Swing thread answers the error dialog so main can return and
        // the join below finishes.
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        run.join();
        return message;
    }

    private void start() {
        // main blocks in its dialogs, so it runs on its own thread while the test thread drives
        // them.
        run = new Thread(() -> Updater.main(new String[] { client.toString() }));
        run.start();
    }

    private static void click(String text) throws Exception {
        AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()));
        // doClick is queued on the Swing thread and not awaited; callers synchronise through find
        // or run.join.
        SwingUtilities.invokeLater(button::doClick);
    }

    // Waits until a showing window holds a component of the type that matches.
    private static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        // Polls every 50 ms with no limit of its own; the class-level 30-second timeout ends a
        // search that never succeeds.
        while (true) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? search(window, type, match) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first over the component tree, returning the first match in child order.
     */
    private static <T extends Component> T search(Component component, Class<T> type, Predicate<T> match) {
        if (type.isInstance(component) && match.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = search(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void publish(String url, String sha256) throws Exception {
        publish(url, sha256, "a.txt");
    }

    // Serves a package of A under the name given and lib/b.txt, with a manifest naming url and sha256
    // (the package's own when null).
    private static void publish(String url, String sha256, String name) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(A.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("lib/b.txt"));
            out.write(B.getBytes(StandardCharsets.UTF_8));
        }
        // The package is always stored as client.zip; the url argument only changes what the
        // manifest names, so a bad url still points at a real file.
        Files.write(served.resolve("client.zip"), zip.toByteArray());
        String manifest = "{\"version\": \"R1.1.0\", \"changelog\": [\"修复问题\"], \"url\": \"" + url + "\", \"size\": "
                + zip.size() + ", \"sha256\": \"" + (sha256 != null ? sha256 : sha256(zip.toByteArray())) + "\"}";
        Files.write(served.resolve("manifest.json"), manifest.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, String> snapshot() throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(client)) {
            // The cast turns the stream's iterator into an Iterable so a checked exception from
            // read can escape the loop.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys are paths relative to the client folder and values are file contents read
                // as UTF-8 text.
                files.put(client.relativize(path).toString(), read(client.relativize(path).toString()));
            }
        }
        return files;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(client.resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Same lowercase hex format as Updater's digest, so expected state entries compare equal.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
