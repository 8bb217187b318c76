/*
 * Fetches update metadata and packages over HTTPS from one fixed host and buffers each response
 * body in memory, up to a byte limit the caller gives. Both get and download open the connection
 * through open, which rejects any other scheme or host and installs an SSLContext that is built
 * once and then cached. They then pass the connection to read, which checks the status and size,
 * copies the body and, if asked, reports progress. A server chain is trusted if either the
 * platform's default trust store or one embedded certificate accepts it.
 */
package com.lanrivo.updater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class Https {
    private static final String HOST = "updates.example";
    /**
     * Base64 text of a single X.509 certificate; context() decodes it and makes it the only entry
     * of the fallback trust store.
     */
    private static final String ROOT_X2 = "MIICGzCCAaGgAwIBAgIQQdKd0XLq7qeAwSxs6S+HUjAKBggqhkjOPQQDAzBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMjAeFw0yMDA5MDQwMDAwMDBaFw00MDA5MTcxNjAwMDBaME8xCzAJBgNVBAYTAlVTMSkwJwYDVQQKEyBJbnRlcm5ldCBTZWN1cml0eSBSZXNlYXJjaCBHcm91cDEVMBMGA1UEAxMMSVNSRyBSb290IFgyMHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEzZvVn4CDCuwJSvMWSj5cz3es3mcFDR0HttwW+1qLFNvicWDEukWVEYmO6gbf9yoWHKS5xcUy4APgHoIYOIvXRdgKam7mAHf7AlF9ItgKbppbd9/w+kHsOdx1ymgHDB/qo0IwQDAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUfEKWrt5LSDv6kviejM9ti6lyN5UwCgYIKoZIzj0EAwMDaAAwZQIwe3lORlCEwkSHRhtFcP9Ymd70/aTSVaYgLXTWNLxBo1BfASdWtL4ndQavEi51mI38AjEAi/V3bNTIZargCyzuFJ0nN6T5U6VR5CmD1/iQMVtCnwr1/q4AaOeMSQ+2b1tbFfLn";
    /**
     * Set on the first call to context() and reused for every later connection; it is read and
     * written only inside that synchronized method.
     */
    private static SSLContext context;

    private Https() {
    }

    static byte[] get(String url, long maxBytes) throws Exception {
        return read(open(url), maxBytes, null);
    }

    static byte[] download(String url, long maxBytes, UpdatePrompt.Progress progress) throws Exception {
        return read(open(url), maxBytes, progress);
    }

    private static HttpsURLConnection open(String raw) throws Exception {
        URL url = new URL(raw);
        // Scheme and host are compared ignoring case, so any other host, including a subdomain of
        // HOST, fails before a connection is made; port and path are not checked.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !HOST.equalsIgnoreCase(url.getHost())) {
            throw new IOException("不允许的更新地址");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Each connection gets the cached context, so the Combined trust rules apply, while
        // hostname checking stays on the platform default.
        connection.setSSLSocketFactory(context().getSocketFactory());
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        // Redirects are not followed, so a 3xx reply reaches read() as a code other than 200 and
        // fails instead of moving to another host.
        connection.setInstanceFollowRedirects(false);
        // Both values are in milliseconds: 15 s to connect, and 120 s as the longest wait on any
        // single read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Accept", "application/json, application/zip");
        connection.setRequestProperty("User-Agent", "HYTUpdater/1");
        connection.setRequestProperty("Cache-Control", "no-store");
        return connection;
    }

    private static byte[] read(HttpsURLConnection connection, long maxBytes, UpdatePrompt.Progress progress)
            throws Exception {
        // Asking for the response code sends the request; every status except 200, including other
        // 2xx codes, ends in an IOException.
        int code = connection.getResponseCode();
        if (code != 200) {
            throw new IOException("更新服务器返回 " + code);
        }
        // The length is -1 when the server sends no size, so this early check rejects only a
        // declared size above maxBytes; the loop below enforces the limit on the bytes actually
        // received.
        long contentLength = connection.getContentLengthLong();
        if (contentLength > maxBytes) {
            throw new IOException("更新包超出大小限制");
        }
        try {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        contentLength > 0 ? (int) Math.min(contentLength, 1048576L) : 8192);
                byte[] buffer = new byte[16384];
                long total = 0;
                long lastReported = 0;
                int length;
                while ((length = in.read(buffer)) != -1) {
                    total += length;
                    if (total > maxBytes) {
                        throw new IOException("更新包超出大小限制");
                    }
                    out.write(buffer, 0, length);
                    // Reports at most once per 64 KiB of growth; for example, if total jumps from
                    // 0 to 70,000, it reports 70,000, and the next report comes at 135,536 or
                    // more.
                    if (progress != null && total - lastReported >= 65536) {
                        lastReported = total;
                        progress.update(total);
                    }
                }
                // A final report gives the exact total, even when the last stretch was under 64
                // KiB.
                if (progress != null) {
                    progress.update(total);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Synchronized so that concurrent first callers build and store only one context.
     */
    private static synchronized SSLContext context() throws Exception {
        if (context != null) {
            return context;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate root = factory.generateCertificate(new ByteArrayInputStream(
                Base64.getDecoder().decode(ROOT_X2)));
        KeyStore extra = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, which must exist before a certificate entry can
        // be added.
        extra.load(null, null);
        extra.setCertificateEntry("isrg-x2", root);
        TrustManagerFactory defaults = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes this factory use the platform's default trusted certificates.
        defaults.init((KeyStore) null);
        TrustManagerFactory embedded = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        embedded.init(extra);
        SSLContext created = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null SecureRandom lets the
        // provider use its default.
        created.init(null, new TrustManager[] { new Combined(pick(defaults), pick(embedded)) }, null);
        context = created;
        return context;
    }

    /**
     * Returns the first X509TrustManager the factory offers and throws IllegalStateException if it
     * offers none.
     */
    private static X509TrustManager pick(TrustManagerFactory factory) {
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("缺少 TrustManager");
    }

    // Checks server chains against the system store first, then against the embedded root.
    private static final class Combined implements X509TrustManager {
        private final X509TrustManager primary;
        private final X509TrustManager fallback;

        Combined(X509TrustManager primary, X509TrustManager fallback) {
            this.primary = primary;
            this.fallback = fallback;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only against the system store; the embedded certificate
            // plays no part here.
            primary.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                primary.checkServerTrusted(chain, authType);
            } catch (CertificateException ex) {
                // Only a rejection by the system store reaches this line; if the embedded
                // certificate also rejects the chain, that exception propagates and the handshake
                // fails.
                fallback.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The issuers come only from the system store, so the embedded certificate is not
            // listed here.
            return primary.getAcceptedIssuers();
        }
    }
}
