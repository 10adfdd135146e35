/*
 * Robolectric tests of MainActivity's other controls: the expanding definition, the reference link
 * in a custom tab, the SSL checker link and the sample pictures in the photo viewer dialog.
 * Started intents are read back from the shadow activity instead of being launched. Network loss
 * is simulated by clearing the active network in the ConnectivityManager shadow. The photo viewer
 * test borrows pinch and lift from ZoomableImageViewTest to zoom the real view inside the dialog.
 */
package com.lorvovia.certificatepinninghelper;

import android.content.Intent;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvovia.certificatepinninghelper.photoviewer.PhotoViewerDialogFragment;
import com.lorvovia.certificatepinninghelper.photoviewer.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lorvovia.certificatepinninghelper.photoviewer.ZoomableImageViewTest.lift;
import static com.lorvovia.certificatepinninghelper.photoviewer.ZoomableImageViewTest.pinch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startsWithProgressBarHidden() {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint_textview).getVisibility());
    }

    @Test
    public void viewMoreExpandsDefinition() {
        TextView definition = activity.findViewById(R.id.cert_pinning_definition_textview);
        activity.findViewById(R.id.view_more_button).performClick();
        // 999 lines lets the whole definition show, and the button hides once it has been used.
        assertEquals(999, definition.getMaxLines());
        assertEquals(View.GONE, activity.findViewById(R.id.view_more_button).getVisibility());
    }

    @Test
    public void viewSourceOpensReferenceInBrowserTab() {
        activity.findViewById(R.id.view_source_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.cert_pinning_reference_url), intent.getDataString());
        // The toolbar colour travels as an intent extra; 0 is only the fallback when the extra is
        // missing.
        assertEquals(activity.getResources().getColor(R.color.theme),
                intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void viewSourceWithoutNetworkShowsToast() {
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.view_source_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void verifyHostOpensSslChecker() {
        TextView hostName = activity.findViewById(R.id.hostname_edittext);
        // Spaces around the host are trimmed both in the URL and in the field itself.
        hostName.setText("  example.com ");
        activity.findViewById(R.id.verify_host_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.sslshopper.com/ssl-checker.html?#hostname=example.com", intent.getDataString());
        assertEquals("example.com", hostName.getText().toString());
    }

    @Test
    public void verifyHostRejectsEmptyAndInvalidHost() {
        TextView hostName = activity.findViewById(R.id.hostname_edittext);
        hostName.setText("   ");
        activity.findViewById(R.id.verify_host_button).performClick();
        assertEquals("Please enter host name", ShadowToast.getTextOfLatestToast());

        hostName.setText("exa mple.com");
        activity.findViewById(R.id.verify_host_button).performClick();
        assertEquals("Invalid host name", ShadowToast.getTextOfLatestToast());
        // Neither rejected input starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void samplePicturesOpenInPhotoViewerAndBackZoomsToFitThenCloses() throws InterruptedException {
        ZoomableImageView gradle = openPhotoViewer(R.id.sample_gradle_imageview);
        Drawable picture = gradle.getDrawable();
        // The gradle sample is landscape and the codes sample portrait, which tells the two
        // pictures apart.
        assertTrue(picture.getIntrinsicWidth() > picture.getIntrinsicHeight());

        // Spreading the fingers from 200 to 400 px about the view centre zooms past 1.
        pinch(gradle, gradle.getWidth() / 2, gradle.getHeight() / 2, 200, 400);
        lift(gradle);
        assertTrue(gradle.getCurrentZoom() > 1.0f);
        // The dialog fragment is looked up by the empty tag it is shown with.
        Dialog dialog = ((PhotoViewerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The first back press only resets the zoom and keeps the dialog; the second one closes
        // it.
        dialog.onBackPressed();
        assertEquals(1.0f, gradle.getCurrentZoom(), 0);
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());

        // Runs pending main-looper work, such as the dismissal, before the next picture is opened.
        shadowOf(Looper.getMainLooper()).idle();
        picture = openPhotoViewer(R.id.sample_codes_imageview).getDrawable();
        assertTrue(picture.getIntrinsicWidth() < picture.getIntrinsicHeight());
    }

    private ZoomableImageView openPhotoViewer(int sampleImageViewId) throws InterruptedException {
        activity.findViewById(sampleImageViewId).performClick();
        // Runs the posted transactions so the dialog and its child pager fragments exist.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment photoViewer = activity.getSupportFragmentManager().findFragmentByTag("")
                .getChildFragmentManager().getFragments().get(0);
        // The zoomable view is the second child of the page's root layout.
        ZoomableImageView imageView = (ZoomableImageView) ((ViewGroup) photoViewer.getView()).getChildAt(1);
        // Glide decodes the picture on its own threads and hands it over on the main looper.
        for (int i = 0; i < 100 && imageView.getDrawable().getIntrinsicWidth() <= 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return imageView;
    }
}
