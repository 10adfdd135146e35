/*
 * Lets a user type a host name and read off the public-key pins that host serves, alongside a few
 * helper actions. For a fingerprint, a background thread makes an OkHttp request pinned to a
 * placeholder hash. The resulting IOException message is parsed into one pin per line and posted
 * back to the UI thread. Other buttons open an external SSL checker or a reference page, copy the
 * shown pins to the clipboard, and enlarge sample images in a photo viewer. The shared thread
 * field works as a busy flag, so only one lookup runs at a time.
 */
package com.lorvovia.certificatepinninghelper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvovia.certificatepinninghelper.photoviewer.Photo;
import com.lorvovia.certificatepinninghelper.photoviewer.PhotoPageFlowTransformer;
import com.lorvovia.certificatepinninghelper.photoviewer.PhotoViewerDialogFragment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Single screen holding all controls; every listener is wired in onCreate, which must run before
 * any click can use these fields.
 */
public class MainActivity extends AppCompatActivity {
    private TextView definitionTextView;
    private Button viewMoreButton;
    private Button viewSourceButton;
    private EditText hostNameEditText;
    private TextView fingerprintTextView;
    private Button verifyHostButton;
    private Button getFingerprintButton;
    private Button copyFingerprintButton;
    /**
     * Stays null if building the Custom Tab failed; openURL then falls back to a plain browser
     * intent.
     */
    private CustomTabsIntent customTabsIntent;
    /**
     * Non-null only while a fingerprint lookup is running; the fingerprint listener ignores clicks
     * until the worker clears it.
     */
    private Thread thread = null;
    private ProgressBar progressBar;
    private ImageView sampleGradleImageView;
    private ImageView sampleCodesImageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        definitionTextView = findViewById(R.id.cert_pinning_definition_textview);
        viewMoreButton = findViewById(R.id.view_more_button);
        viewSourceButton = findViewById(R.id.view_source_button);
        hostNameEditText = findViewById(R.id.hostname_edittext);
        fingerprintTextView = findViewById(R.id.fingerprint_textview);
        verifyHostButton = findViewById(R.id.verify_host_button);
        getFingerprintButton = findViewById(R.id.get_fingerprint_button);
        copyFingerprintButton = findViewById(R.id.copy_fingerprint_button);
        progressBar = findViewById(R.id.progress_bar);
        sampleGradleImageView = findViewById(R.id.sample_gradle_imageview);
        sampleCodesImageView = findViewById(R.id.sample_codes_imageview);

        // Validates the host the same way as the fingerprint button, then hands it to an external
        // checker page instead of contacting the host directly.
        verifyHostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(hostNameEditText);

                String hostName = hostNameEditText.getText().toString().trim();
                // Trimmed input, so a host of only spaces also counts as empty.
                if ("".equalsIgnoreCase(hostName)) {
                    Toast.makeText(getApplicationContext(),
                            "Please enter host name",
                            Toast.LENGTH_SHORT).show();
                    // Clears whatever whitespace the user typed, leaving a truly empty field.
                    hostNameEditText.setText("");
                } else if (!isValidURL("https://" + hostName)) {
                    Toast.makeText(getApplicationContext(),
                            "Invalid host name",
                            Toast.LENGTH_SHORT).show();
                } else if (!isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(),
                            "No internet connection",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Writes back the trimmed name and puts the cursor at its end, so the field
                    // shows exactly what was checked.
                    hostNameEditText.setText(hostName);
                    hostNameEditText.setSelection(hostName.length());
                    hostNameEditText.clearFocus();

                    // The host goes in the fragment after '#', so the page reads it on the client
                    // side.
                    openURL("https://www.sslshopper.com/ssl-checker.html?#hostname=" + hostName);
                }
            }
        });

        getFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while a lookup is running do nothing, including taps replayed from the
                // keyboard Done action.
                if (thread == null) {
                    hideKeyboard(hostNameEditText);

                    final String hostName = hostNameEditText.getText().toString().trim();
                    if ("".equalsIgnoreCase(hostName)) {
                        Toast.makeText(getApplicationContext(),
                                "Please enter host name",
                                Toast.LENGTH_SHORT).show();
                        hostNameEditText.setText("");
                    } else if (!isValidURL("https://" + hostName)) {
                        Toast.makeText(getApplicationContext(),
                                "Invalid host name",
                                Toast.LENGTH_SHORT).show();
                    } else if (!isNetworkConnected()) {
                        Toast.makeText(getApplicationContext(),
                                "No internet connection",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        hostNameEditText.setText(hostName);
                        hostNameEditText.setSelection(hostName.length());
                        hostNameEditText.clearFocus();

                        // Clears old pins so a failed lookup does not leave a previous host's
                        // result on screen.
                        fingerprintTextView.setText("");

                        // Shown on the UI thread before the worker starts; the finally block below
                        // hides it again through runOnUiThread.
                        showProgressBar();
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Pin a placeholder hash so the handshake fails and the
                                // resulting error lists the server's actual pins.
                                CertificatePinner certificatePinner = new CertificatePinner.Builder()
                                        .add(hostName, "sha1/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                                        .build();
                                // A fresh client per lookup carries only the placeholder pin for
                                // this one host.
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .certificatePinner(certificatePinner)
                                        .build();

                                Request request = new Request.Builder()
                                        .url("https://" + hostName)
                                        .build();

                                try {
                                    // The pin check runs during the connection, so a host that
                                    // does not match the placeholder throws instead of returning a
                                    // response.
                                    client.newCall(request).execute();

                                    Toast.makeText(getApplicationContext(),
                                            "Unable to get fingerprint",
                                            Toast.LENGTH_SHORT).show();
                                } catch (final UnknownHostException unknownHostException) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "Unknown host name",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (final ConnectException connectException) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "Unreachable host name",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (final IOException ioException) {
                                    // Parsing runs on the worker, and only the finished string
                                    // crosses to the UI thread. An empty string results when the
                                    // message has no pin lines.
                                    final String certificatePinningSHA = extractCertificatePinningSHA(ioException);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fingerprintTextView.setText(certificatePinningSHA);
                                        }
                                    });
                                } catch (final Exception ex) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "Unable to get fingerprint",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } finally {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressBar();
                                        }
                                    });
                                }

                                // Reopens the fingerprint button for new lookups. It runs after
                                // the finally block, so the spinner-hiding task is already queued.
                                thread = null;
                            }
                        });
                        thread.start();
                    }
                }
            }
        });

        copyFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies only when there is visible text, so an empty result never overwrites the
                // clipboard.
                String copiedText = fingerprintTextView.getText().toString().trim();

                if (!"".equalsIgnoreCase(copiedText)) {
                    copyToClipboard(copiedText);
                    Toast.makeText(getApplicationContext(),
                            "Copied",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A very large line cap effectively shows the whole definition. Hiding the button
                // makes the expansion one-way.
                definitionTextView.setMaxLines(999);
                viewMoreButton.setVisibility(View.GONE);
            }
        });

        viewSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(),
                            "No internet connection",
                            Toast.LENGTH_SHORT).show();
                } else {
                    openURL(getString(R.string.cert_pinning_reference_url));
                }
            }
        });

        // The keyboard Done action starts a fingerprint lookup, not an SSL check. Returning true
        // consumes the action so the default Done handling does not run as well.
        hostNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(hostNameEditText);

                    getFingerprintButton.performClick();

                    handled = true;
                }
                return handled;
            }
        });

        sampleGradleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a one-photo list for the viewer from a bundled drawable.
                Photo photo = new Photo();
                photo.setDrawableResourceId(R.drawable.sample_gradle);

                showPhotoInPhotoViewer(photo);
            }
        });

        sampleCodesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Photo photo = new Photo();
                photo.setDrawableResourceId(R.drawable.sample_codes);

                showPhotoInPhotoViewer(photo);
            }
        });

        // Forces the initial state of fingerprint text visible and spinner hidden, whatever the
        // layout declares.
        hideProgressBar();

        // Built last; if this throws inside the helper it yields null and links fall back to a
        // plain view intent.
        customTabsIntent = createCustomTabsIntent();
    }

    /**
     * Turns a pinning-failure message into newline-separated pins. A null exception, a null
     * message or a blank message each give an empty string.
     */
    private String extractCertificatePinningSHA(Exception ex) {
        String certificatePinningSHAInString = "";

        if (ex == null) {
            return certificatePinningSHAInString;
        }

        String exceptionMessage = ex.getMessage();

        if (exceptionMessage == null) {
            return certificatePinningSHAInString;
        }

        if ("".equalsIgnoreCase(exceptionMessage.trim())) {
            return certificatePinningSHAInString;
        }

        // Dropping carriage returns first lets both \n and \r\n messages split into clean lines.
        String[] lines = exceptionMessage.replace("\r", "").split("\n");
        ArrayList<String> certificatePinningSHAArrayList = new ArrayList<String>();

        for (String line : lines) {
            // Only lines containing "sha", "/" and ":" count as pin lines. The text before the
            // first colon is kept, so "  sha256/abc=: CN=host" becomes "  sha256/abc=" and is
            // trimmed later.
            if (line.contains("sha") && line.contains("/") && line.contains(":")) {
                certificatePinningSHAArrayList.add(line.split(":")[0]);
            }
        }

        for (String certificatePinningSHA : certificatePinningSHAArrayList) {
            // The first non-blank pin starts the result and later ones are joined with \r\n. If an
            // earlier entry trimmed to empty, the next pin replaces it rather than leaving a
            // leading line break.
            if ("".equalsIgnoreCase(certificatePinningSHAInString)) {
                certificatePinningSHAInString = certificatePinningSHA.trim();
            } else {
                certificatePinningSHAInString = certificatePinningSHAInString + "\r\n" + certificatePinningSHA.trim();
            }
        }

        return certificatePinningSHAInString;
    }

    private void showProgressBar() {
        showProgressBar(true);
    }

    private void hideProgressBar() {
        showProgressBar(false);
    }

    /**
     * The text view and spinner swap visibility, always one of them shown. INVISIBLE keeps the
     * layout space so the screen does not jump.
     */
    private void showProgressBar(boolean isShow) {
        if (isShow) {
            fingerprintTextView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            fingerprintTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the given view's window token, so the view must be attached to a window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-forced request, which the input method may
        // ignore.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Treats any active network as connected; it does not check that the network can actually
        // reach the internet.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * A URL is valid only if java.net.URI parses it and finds a host component. Syntax errors are
     * swallowed and reported as false.
     */
    private boolean isValidURL(String url) {
        boolean isValid = false;

        try {
            URI uri = new URI(url);

            if (uri.getHost() != null) {
                isValid = true;
            }
        } catch (URISyntaxException e) {

        }

        return isValid;
    }

    /**
     * Sets the toolbar colors from the theme plus the enter and exit animations. Any failure is
     * logged and null is returned instead of crashing onCreate.
     */
    private CustomTabsIntent createCustomTabsIntent() {
        CustomTabsIntent intent = null;

        try {
            // customized customTabsIntent
            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.theme));
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.theme));
            builder.setStartAnimations(this, R.anim.activity_enter_in, R.anim.activity_enter_out);
            builder.setExitAnimations(this, R.anim.activity_exit_in, R.anim.activity_exit_out);

            intent = builder.build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intent;
    }

    /**
     * Prefers the Custom Tab when one was built; otherwise it sends a generic ACTION_VIEW intent
     * for the same URL.
     */
    private void openURL(String url) {
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    private void copyToClipboard(String copiedText) {
        // Clipboard failures are only logged, so the caller shows its toast either way.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", copiedText);
            clipboard.setPrimaryClip(clip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The viewer gets exactly one photo, which is added and then selected, with the flow page
     * transformer set before show. It is shown with an empty fragment tag.
     */
    private void showPhotoInPhotoViewer(Photo photo) {
        PhotoViewerDialogFragment photoViewerDialogFragment = new PhotoViewerDialogFragment();
        photoViewerDialogFragment.addPhoto(photo);
        photoViewerDialogFragment.selectPhoto(photo);
        photoViewerDialogFragment.setPageTransformer(new PhotoPageFlowTransformer());

        photoViewerDialogFragment.show(getSupportFragmentManager(), "");
    }
}
