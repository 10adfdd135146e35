/*
 * Shows one photo in a zoomable image view and lets the hosting dialog undo its zoom on back. The
 * photo and zoom settings are given through setters before the view is created. onCreateView
 * builds the layout, pushes the stored zoom settings into the new image view and starts an
 * asynchronous Glide load of the photo. Setters called after that also update the live image view.
 * A zoom level of exactly 1 counts as the unzoomed state.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class PhotoViewerFragment extends Fragment {

    private FrameLayout frameLayout;
    private ZoomableImageView imageView;
    private TextView loadingTextView;
    private Photo photo;
    /**
     * Defaults used when the dialog passes null settings; setupUI applies them to the image view.
     */
    private float maxZoomLevel = 3.0f;
    private float minZoomLevel = 1.0f;
    private boolean superZoom = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must exist before setupUI configures them and before displayImage targets the
        // image view; photo must be set beforehand.
        initializeUI();
        setupUI();
        displayImage();
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release();
    }

    public boolean onBackPressed() {
        boolean handled;
        // Only an exact zoom of 1 counts as unzoomed; any other level, including a zoom-out below
        // 1, is reset and the back press is consumed.
        if (getCurrentZoomLevel() == 1.0f) {
            handled = false;
        } else {
            zoomToFit();
            handled = true;
        }
        return handled;
    }

    /**
     * Drops the photo reference when the view goes away; the zoom settings are kept.
     */
    private void release() {
        photo = null;
    }

    private void initializeUI() {
        frameLayout = new FrameLayout(getActivity());
        loadingTextView = new TextView(getActivity());
        imageView = new ZoomableImageView(getActivity());

        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        loadingTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        // Added before the image view, so the image is drawn above the text.
        frameLayout.addView(loadingTextView);
        frameLayout.addView(imageView);
    }

    private void setupUI() {
        imageView.setMaxZoom(maxZoomLevel);
        imageView.setMinZoom(minZoomLevel);
        imageView.enableSuperZoom(superZoom);
        // MATRIX scaling draws the image through the view's image matrix, which the zoomable view
        // uses for zoom and pan.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        loadingTextView.setVisibility(View.GONE);
        loadingTextView.setGravity(Gravity.CENTER);
        loadingTextView.setTextColor(Color.WHITE);
    }

    private void displayImage() {
        // The transparent placeholder lets the dialog background show while loading, and the image
        // then cross-fades in.
        ColorDrawable placeHolderDrawable = new ColorDrawable(Color.TRANSPARENT);
        // Sources are tried in a fixed order: resource id, then URI, then URL, with -1 meaning no
        // resource. If none is set, nothing is loaded and the view stays empty.
        if (photo.getDrawableResourceId() != -1) {
            Glide.with(getActivity())
                    .load(photo.getDrawableResourceId())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeHolderDrawable))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } else if (photo.getUri() != null) {
            Glide.with(getActivity())
                    .load(photo.getUri())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeHolderDrawable))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } else if (photo.getUrl() != null) {
            Glide.with(getActivity())
                    .load(photo.getUrl())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeHolderDrawable))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
    }

    public void setMaxZoomLevel(Float level) {
        if (level != null) {
            // The stored value, used if the view is built later, changes only for levels of at
            // least 1; for example 0.5 keeps 3.0.
            if (level >= 1.0f) {
                maxZoomLevel = level;
            }
            if (imageView != null) {
                imageView.setMaxZoom(level);
            }
        }
    }

    public void setMinZoomLevel(Float level) {
        if (level != null) {
            // Stored only when in (0, 1]; for example 1.5 keeps the stored 1.0.
            if (level > 0 && level <= 1.0f) {
                minZoomLevel = level;
            }
            if (imageView != null) {
                imageView.setMinZoom(level);
            }
        }
    }

    public void enableSuperZoom(Boolean status) {
        // Null means the dialog did not set it, so the current value stays.
        if (status != null) {
            superZoom = status;
            if (imageView != null) {
                imageView.enableSuperZoom(status);
            }
        }
    }

    public float getCurrentZoomLevel() {
        // Without an image view the level reads as 1, so onBackPressed reports the press as
        // unhandled.
        float currentLevel = 1;
        if (imageView != null) {
            currentLevel = imageView.getCurrentZoom();
        }
        return currentLevel;
    }

    public void zoomToFit() {
        if (imageView != null) {
            imageView.zoomToFit();
        }
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Photo getPhoto() {
        return photo;
    }
}
