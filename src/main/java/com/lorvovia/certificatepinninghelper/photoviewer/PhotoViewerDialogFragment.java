/*
 * Shows a list of photos full screen in a dialog, with one swipeable page per photo. Callers set
 * the photos, zoom limits, background, page transformer and starting photo before the dialog is
 * shown, because onCreateView copies those settings into a new PhotoViewerFragment for each photo
 * and then builds the pager from that list. The dialog's back key goes first to the current page,
 * which can consume it to undo a zoom, and otherwise closes the dialog. With no photos the dialog
 * dismisses itself right after building its view.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoViewerDialogFragment extends DialogFragment {

    private PagerAdapter pagerAdapter;
    /**
     * Pages in the same order as photos, so a pager index maps to the same position in both lists.
     */
    private List<PhotoViewerFragment> fragments;
    private ArrayList<Photo> photos;
    private Photo selectedPhoto;

    private FrameLayout frameLayout;
    private ViewPager viewPager;
    /**
     * Null zoom settings mean not set; each page then keeps its own defaults.
     */
    private Float maxZoomLevel = null;
    private Float minZoomLevel = null;
    private Boolean superZoom = null;
    /**
     * Applied as the dialog window background in setupDialog.
     */
    private int backgroundColor = Color.BLACK;
    /**
     * May stay null, in which case pages are drawn without a transform.
     */
    private ViewPager.PageTransformer pageTransformer;

    /**
     * The pager must exist before setupUI gives it an adapter, and the window is styled after the
     * content is built.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initializeUI();
        setupUI();
        setupDialog();
        return frameLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Runs after onCreateView, so this full-screen size replaces the visible-frame size
            // set in setupDialog.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The page returns true only when it reset its zoom, so back closes the dialog
                // only from an unzoomed page.
                if (!fragments.get(viewPager.getCurrentItem()).onBackPressed()) {
                    dismiss();
                }
            }
        };
    }

    private void setupDialog() {
        // getDialog is null when the fragment is shown as a plain fragment instead of a dialog,
        // and window styling is then skipped.
        if (getDialog() != null) {
            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();

            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            getDialog().getWindow().setAttributes(wlp);

            // Sizes the window to the visible display area of the host activity's window.
            Rect displayRectangle = new Rect();
            Window window = getActivity().getWindow();

            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            getDialog().getWindow().setLayout(displayRectangle.width(),displayRectangle.height());

        }
    }

    private void initializeUI() {
        frameLayout = new FrameLayout(getActivity());
        viewPager = new ViewPager(getActivity());

        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        frameLayout.addView(viewPager);
    }

    private void setupUI() {
        setupFragments();
        setupViewPager();
        // Reached after the pager is already set up; an empty photo list leaves nothing to show,
        // so the dialog closes at once.
        if (fragments == null) {
            dismiss();
        } else if (fragments.size() == 0) {
            dismiss();
        }
    }

    private void setupFragments() {
        fragments = new ArrayList<>();
        if (photos != null) {
            if (photos.size() != 0) {
                // Every page gets the same zoom settings; null values are passed on unchanged and
                // the page ignores them.
                for (Photo photo : photos) {
                    PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                    photoViewerFragment.setPhoto(photo);
                    photoViewerFragment.setMaxZoomLevel(maxZoomLevel);
                    photoViewerFragment.setMinZoomLevel(minZoomLevel);
                    photoViewerFragment.enableSuperZoom(superZoom);
                    fragments.add(photoViewerFragment);
                }
            }
        }
    }

    private void setupViewPager() {
        pagerAdapter = new PhotoViewerPagerAdapter(getChildFragmentManager(), fragments);
        // A pager built in code has no id, so it gets a unique one before the adapter is attached.
        viewPager.setId(generateViewId());
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive off screen, so each photo's zoom and loaded image survive
        // swiping; with 5 photos, up to 5 pages on each side stay created.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setPageMargin(convertDPtoPX(10));
        // true draws pages in reverse order.
        viewPager.setPageTransformer(true, pageTransformer);
        // Applied after the adapter is set, so the index refers to a populated pager.
        selectPhoto(selectedPhoto);
    }

    public void addPhoto(Photo photo) {
        // Creates the list lazily; after setPhotos, added photos go into the caller's own list.
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(photo);
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public void setMaxZoomLevel(Float level) {
        maxZoomLevel = level;
    }

    public void setMinZoomLevel(Float level) {
        minZoomLevel = level;
    }

    public void enableSuperZoom(boolean status) {
        superZoom = status;
    }

    public void selectPhoto(Photo photo) {
        // Photos not in the list by equals are ignored, and duplicates select the first match; a
        // photo list must already be set whenever a non-null photo is passed.
        if (photo != null && photos.contains(photo)) {
            selectedPhoto = photo;
            // Before the view exists only the choice is stored, and setupViewPager applies it
            // later.
            if (viewPager != null) {
                viewPager.setCurrentItem(photos.indexOf(photo));
            }
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPageTransformer(ViewPager.PageTransformer pageTransformer) {
        this.pageTransformer = pageTransformer;
    }

    /**
     * Shared counter for API levels without View.generateViewId; it starts at 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lock-free retry: if another thread advanced the counter between get and
            // compareAndSet, the loop reads it again. Example: at 0x00FFFFFF it returns that id
            // and stores 1 for the next caller.
            for (;;) {
                final int result = sNextGeneratedId.get();
                // Keep generated ids within the lower 24 bits.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    private int convertDPtoPX(int units) {
        // Example: 10 dp at density 2.0 gives 20 px, and the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, units, getResources().getDisplayMetrics());
    }
}
