/*
 * Robolectric tests of MainActivity's fingerprint lookup against a local HTTPS MockWebServer.
 * JUnit builds a fresh activity and server for each test. setUp serves TLS with the keystore named
 * as the trust store and computes the expected pin as "sha256/" plus the Base64 SHA-256 of the
 * certificate's encoded public key. getFingerprint types a host, clicks the button and waits
 * through awaitFingerprintThread, which polls until the progress bar hides. The tests then check
 * the text view, the clipboard and the latest toast.
 */
package com.lorvovia.certificatepinninghelper;

import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetFingerprintTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * setup() drives the activity through create, start and resume before the views below are
     * looked up.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final EditText hostName = activity.findViewById(R.id.hostname_edittext);
    private final TextView fingerprint = activity.findViewById(R.id.fingerprint_textview);
    private String pin;

    @Before
    public void setUp() throws Exception {
        // The test host serves the key and certificate of the keystore that surefire names as the trust store.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        // The same password opens the store and its private key.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and null random source take the defaults; only the key managers
        // matter for serving.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // The second argument turns proxy tunnelling off.
        server.useHttps(sslContext.getSocketFactory(), false);
        server.start();

        // The keystore must hold the alias localhost, or this is null and the pin line throws.
        Certificate certificate = keyStore.getCertificate("localhost");
        pin = "sha256/" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getFingerprintShowsHostPin() throws InterruptedException {
        getFingerprint("localhost:" + server.getPort());
        assertEquals(pin, fingerprint.getText().toString());
        // The progress bar is hidden again once the lookup ends.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void doneKeyGetsFingerprint() throws InterruptedException {
        hostName.setText("localhost:" + server.getPort());
        // Pressing Done on the keyboard takes the same path as the button.
        hostName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitFingerprintThread();
        assertEquals(pin, fingerprint.getText().toString());
    }

    @Test
    public void copyFingerprintCopiesShownFingerprintOnly() throws InterruptedException {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
        activity.findViewById(R.id.copy_fingerprint_button).performClick();
        // Before any lookup, copying does nothing: there is no clip and no toast.
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowToast.getTextOfLatestToast());

        getFingerprint("localhost:" + server.getPort());
        activity.findViewById(R.id.copy_fingerprint_button).performClick();
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getFingerprintRejectsBadInputAndNoNetwork() throws InterruptedException {
        // A blank host and a host with a space each get their own message before any network use.
        getFingerprint(" ");
        assertEquals("Please enter host name", ShadowToast.getTextOfLatestToast());
        getFingerprint("local host");
        assertEquals("Invalid host name", ShadowToast.getTextOfLatestToast());

        // With no active network the lookup stops before connecting, so the server records no
        // request.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        getFingerprint("localhost:" + server.getPort());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void getFingerprintReportsUnreachableHost() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there
        // during the lookup.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        getFingerprint("localhost:" + closedPort);
        assertEquals("Unreachable host name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getFingerprintReportsUnknownHost() throws InterruptedException {
        // The reserved .invalid top-level name never resolves, and a failed lookup leaves the
        // fingerprint text empty.
        getFingerprint("nowhere.invalid");
        assertEquals("Unknown host name", ShadowToast.getTextOfLatestToast());
        assertEquals("", fingerprint.getText().toString());
    }

    private void getFingerprint(String host) throws InterruptedException {
        hostName.setText(host);
        activity.findViewById(R.id.get_fingerprint_button).performClick();
        awaitFingerprintThread();
    }

    private void awaitFingerprintThread() throws InterruptedException {
        // The lookup runs on its own thread and hides the progress bar on the main looper when it ends.
        View progressBar = activity.findViewById(R.id.progress_bar);
        // Up to 200 rounds of 50 ms, about 10 s. Each round runs posted main-looper tasks so the
        // end-of-lookup callback can hide the bar; if it never hides, the loop just ends and the
        // assertions report it.
        for (int i = 0; i < 200 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
