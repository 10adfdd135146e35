/*
 * Tests ZoomableImageView by sending synthetic touch streams to a laid-out view and checking where
 * image points land through its image matrix. touch builds each MotionEvent with pointer ids in
 * array order and a clock that advances 20 ms per event. pinch, lift and drag compose these into
 * gestures, and lift replays the pointers that touch last recorded. pinch and lift are public
 * static so MainActivityTest can drive the photo viewer the same way.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.graphics.drawable.ShapeDrawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    /**
     * Static, so shared across all gestures, tests and classes; the clock keeps event times
     * increasing.
     */
    private static long eventTime;
    /**
     * Coordinates of the latest event, which lift reuses.
     */
    private static float[] fingers;

    private ZoomableImageView imageView;

    @Before
    public void setUp() {
        // A 400 x 200 image in a 400 x 400 view: at the fit it fills the width, 100 px from the top.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        imageView = new ZoomableImageView(RuntimeEnvironment.getApplication());
        // Layout gives the view its size first, so setImageDrawable fits the image at once.
        imageView.layout(0, 0, 400, 400);
        imageView.setImageDrawable(drawable);
    }

    @Test
    public void pinchZoomsAboutFocusAndStopsAtLimitsWithoutSuperZoom() {
        imageView.enableSuperZoom(false);
        // At the fit, image point (100, 100) sits at view (100, 200) because the image starts 100
        // px down.
        assertImagePointAt(100, 100, 100, 200);

        // The span grows five times, but zoom stops at 3. The point under the focus stays put
        // because the scale is about it, and the 1200 × 600 image needs no edge correction.
        pinch(imageView, 100, 200, 200, 1000);
        assertEquals(3.0f, imageView.getCurrentZoom(), 0);
        assertImagePointAt(100, 100, 100, 200);
        lift(imageView);

        imageView.setMinZoom(0.5f);
        // The span shrinks to 0.09 times, from zoom 3 to about 0.27, which clamps at the new
        // minimum 0.5. The 200 × 100 image is then centred, so its middle (200, 100) lands on the
        // view centre.
        pinch(imageView, 200, 200, 2000, 180);
        assertEquals(0.5f, imageView.getCurrentZoom(), 0);
        assertImagePointAt(200, 100, 200, 200);
    }

    @Test
    public void superZoomPassesLimitsAndSpringsBackOnLift() {
        pinch(imageView, 200, 200, 200, 1000);
        // Super zoom is on by default, so the pinch runs past 3 until lift clamps it back.
        assertTrue(imageView.getCurrentZoom() > 3.0f);
        lift(imageView);
        assertEquals(3.0f, imageView.getCurrentZoom(), 0);

        imageView.setMinZoom(0.5f);
        pinch(imageView, 200, 200, 2000, 180);
        assertTrue(imageView.getCurrentZoom() < 0.5f);
        lift(imageView);
        assertEquals(0.5f, imageView.getCurrentZoom(), 0);
    }

    @Test
    public void dragPansOnlyWhileZoomedAndKeepsEdgesOnView() {
        // At zoom 1 the edge correction undoes the drag: the width fills the view and the height
        // stays centred.
        drag(imageView, 50, 50);
        assertImagePointAt(0, 0, 0, 100);

        pinch(imageView, 200, 200, 200, 1000);
        lift(imageView);
        // After zooming to 3 about the view centre, the image's middle stays at the centre.
        assertImagePointAt(200, 100, 200, 200);
        drag(imageView, -50, 30);
        // The 1200 × 600 image spans (-400, -100) to (800, 500), which leaves room for a (-50, 30)
        // move without correction.
        assertImagePointAt(200, 100, 150, 230);

        drag(imageView, 1000, 1000);
        // A large drag is stopped where the image's top-left corner meets the view's.
        assertImagePointAt(0, 0, 0, 0);
    }

    @Test
    public void zoomToFitReturnsToZoomOne() {
        pinch(imageView, 100, 200, 200, 600);
        lift(imageView);
        imageView.zoomToFit();
        assertEquals(1.0f, imageView.getCurrentZoom(), 0);
        // A pinch from 200 to 600 reaches zoom 3; after the fit, the image's bottom-right corner
        // (400, 200) is back at view (400, 300).
        assertImagePointAt(400, 200, 400, 300);
    }

    private void assertImagePointAt(float imageX, float imageY, float viewX, float viewY) {
        float[] point = {imageX, imageY};
        imageView.getImageMatrix().mapPoints(point);
        // The 0.01 px tolerance absorbs float rounding in the matrix.
        assertArrayEquals(new float[]{viewX, viewY}, point, 0.01f);
    }

    /**
     * Puts finger 0 down at the left end of the span, then a second finger, then sends 10 moves
     * that change the span linearly about the focus, e.g. 200 to 1000 adds 80 px per step.
     */
    public static void pinch(View view, float focusX, float focusY, float fromSpan, float toSpan) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, focusX - fromSpan / 2, focusY));
        for (int step = 0; step <= 10; step++) {
            float half = (fromSpan + (toSpan - fromSpan) * step / 10) / 2;
            // Pointer index 1 is encoded in the action's index bits.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(touch(action, focusX - half, focusY, focusX + half, focusY));
        }
    }

    public static void lift(View view) {
        // Lifts pointer 1 with both recorded fingers, then lifts finger 0 where it last was.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, fingers[0], fingers[1]));
    }

    private static void drag(View view, float dx, float dy) {
        // Drags from the view centre in two equal moves, then lifts.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200 + dx, 200 + dy));
    }

    private static MotionEvent touch(int action, float... xy) {
        fingers = xy;
        // Each x, y pair in the arguments is one pointer.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        eventTime += 20;
        // The remaining arguments set down time 0, no meta or button state, 1 × 1 precision,
        // device 0, no edge flags, a touchscreen source and no flags.
        return MotionEvent.obtain(0, eventTime, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
