/*
 * Shows a drawable through its own image matrix so the user can pinch to zoom and drag to pan. A
 * ScaleGestureDetector feeds zoomTo, which scales the matrix about the pinch focus, and
 * single-finger moves feed panBy. Both paths end in panBy, which corrects the translation so the
 * image stays centred or edge-bound, then applies the matrix. Setting a drawable or changing size
 * goes back to the fit through zoomToFit, where zoom 1 is defined. currentZoom is measured against
 * that fit and must stay in step with the matrix.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    /**
     * zoomToFit rebuilds this matrix from scratch, while zoomTo and panBy only post changes onto
     * it.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleGestureDetector;
    private float maxZoom = 3.0f;
    private float minZoom = 1.0f;
    /**
     * When true, a pinch may go past minZoom and maxZoom, and the limits are applied when the
     * fingers lift.
     */
    private boolean superZoom = true;
    private float currentZoom = 1.0f;
    /**
     * Pivot of the latest pinch, which the spring-back on lift also scales about.
     */
    private float focusX;
    private float focusY;
    /**
     * Position of the tracked finger at the previous event, used to turn a move into a delta.
     */
    private float lastX;
    private float lastY;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                // The detector's factor is relative to the previous event, so multiplying gives
                // the new absolute zoom, e.g. 2 × 1.1 = 2.2.
                zoomTo(currentZoom * detector.getScaleFactor(), superZoom);
                return true;
            }
        });
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void enableSuperZoom(boolean status) {
        superZoom = status;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void zoomToFit() {
        // Set before the early return, so the zoom reads 1 even with no drawable or size yet.
        currentZoom = 1.0f;
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // At zoom 1 the whole image fits the view and stands in its centre.
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // Example: a 400 × 200 image in a 400 × 400 view gives min(1, 2) = 1 and an offset of (0,
        // 100).
        float scale = Math.min(getWidth() / width, getHeight() / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The fit depends on both the drawable and the view size, so a change to either recomputes
        // it and drops any zoom.
        zoomToFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoomToFit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        // The detector sees each event first, so isInProgress is current for the move check below.
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // At the fit, panBy's correction undoes any move, so drags only take effect when
                // zoomed in.
                if (!scaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
                    panBy(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Super zoom may pass the limits while pinching: spring back to the nearest one.
                zoomTo(currentZoom, false);
                break;
        }

        // Go on from the finger that stays down.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);

        if (getParent() != null) {
            // While zoomed in, a parent such as a pager may not take over the touches, so drags
            // pan the image instead of swiping pages.
            getParent().requestDisallowInterceptTouchEvent(currentZoom > 1.0f);
        }
        return true;
    }

    /**
     * Scales by the ratio of the new zoom to the current one about the last focus, e.g. current 2
     * and target 3 posts 1.5, keeping the matrix in step with currentZoom.
     */
    private void zoomTo(float zoom, boolean passLimits) {
        if (!passLimits) {
            zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        }
        float factor = zoom / currentZoom;
        currentZoom = zoom;
        matrix.postScale(factor, factor, focusX, focusY);
        // A zero pan only applies the edge correction and sets the matrix.
        panBy(0, 0);
    }

    private void panBy(float dx, float dy) {
        matrix.postTranslate(dx, dy);

        // Keep the image on the view: centred where it is smaller than the view, no gap at the edges where it is larger.
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Offset along one axis. If the image fits (length ≤ size) it is centred, e.g. start 0, end
     * 200, size 400 gives 100. If it is larger, an edge that left the border is pulled back to it,
     * and otherwise the offset is 0.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
