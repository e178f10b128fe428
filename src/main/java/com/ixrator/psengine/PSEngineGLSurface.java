/*
 * Turns Android key, touch and trackball input into integer event codes and queues each one with
 * two integer parameters for the native side, while the renderer created in the constructor drives
 * drawing. Touch handling keeps a primary and a secondary pointer slot (id -1 means lifted), so a
 * two-finger gesture becomes one spread or pinch code when the last finger lifts. The renderer
 * reads detectTouches during initialization, so the field must be set in the constructor.
 */
package com.ixrator.psengine;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrator.opengl.BaseGLSurfaceView;
import com.ixrator.opengl.ConfigChooser;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class PSEngineGLSurface extends BaseGLSurfaceView implements ConfigChooser {
/**
 * Touch distance squared.
 */
private float touchDistanceSq;
/**
 * PSEngine.
 */
private PSEngine engine;
/**
 * Native helper.
 */
private NativeHelper nativeHelper;
/**
 * Primary pointer X.
 */
private float primaryX;
/**
 * Primary pointer Y.
 */
private float primaryY;
/**
 * Secondary pointer X.
 */
private float secondaryX;
/**
 * Secondary pointer Y.
 */
private float secondaryY;
/**
 * Secondary active.
 */
private boolean multiTouchActive;
/**
 * Primary pointer id.
 */
private int primaryPointerId;
/**
 * Secondary pointer id.
 */
private int secondaryPointerId;
PSEngineRenderer renderer;
/**
 * True when the device has a touch screen.
 */
boolean detectTouches;
/**
 * Constructor.
 */
public PSEngineGLSurface(final PSEngine context, final NativeHelper _nativeHelper,
                         final String assetPath, final String libraryPath, final String dataPath, final String cachePath) {
    super(context);
    renderer = new PSEngineRenderer(context, _nativeHelper, assetPath, libraryPath, dataPath, cachePath);
    // The renderer is created first because setRenderer below needs it, and the config chooser is
    // set before setRenderer.
    super.setEGLConfigChooser(5, 6, 5, 0, 16, 4);
    super.setRenderer(renderer);
    nativeHelper = _nativeHelper;
    engine = context;
    setFocusable(true);
    setFocusableInTouchMode(true);
    multiTouchActive = false;
    // Any value other than TOUCHSCREEN_NOTOUCH counts as a touch screen; the renderer later passes
    // this to native init as 1 or 0.
    detectTouches = context.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }

@Override
public final EGLConfig chooseConfig2(final EGL10 egl, final EGLDisplay display) {
    return new EglConfigChooser(8, 8, 8, 0, 16, 4, 0).chooseConfig(egl, display);
    }

static native void nativeEvent(int event, int param1, int param2);
static native void nativeFloatEvent(int event, float param1, float param2, float param3);

/**
 * Events go through queueEvent inside a NativeEventRunnable rather than straight to the native
 * methods; the result is always true, so every key or touch that posts an event is reported as
 * consumed.
 */
public final boolean postEvent(final int event, final int param0, final int param1) {
    super.queueEvent(new NativeEventRunnable(this, event, param0, param1));
    return true;
    }

/**
 * Handle keys.
 */

private boolean handleKeyEvent(final int event, final int keyCode, final KeyEvent keyEvent) {
    switch (keyCode) {
// process volume keys
         case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN:
         // Volume keys go to the superclass so the platform still handles them; 4 is the down code
         // passed by onKeyDown, and anything else is treated as up.
         return event == 4 ? super.onKeyDown(keyCode, keyEvent) : super.onKeyUp(keyCode, keyEvent);
         case KeyEvent.KEYCODE_MENU:
         return postEvent(event, 0, 0);
         }
    // Keys other than volume and menu all post the same parameters, 10 and 0, whatever the key
    // code.
    return postEvent(event, 10, 0);
    }

@Override
public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    return handleKeyEvent(4, keyCode, event);
    }

@Override
public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    return handleKeyEvent(5, keyCode, event);
    }

/**
 * Handle touches.
 */

@Override
public boolean onTouchEvent(final MotionEvent event) {
    int action = event.getAction();
    // -1 means nothing is posted; codes used are 0 down, 1 up, 2 move, 8 second finger down, 9
    // spread, 10 pinch.
    int result = -1;
    int index;
    switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP:
            if (multiTouchActive) {
                if (primaryPointerId >= 0) {
                    index = event.findPointerIndex(primaryPointerId);
                    if (index >= 0) {
                        primaryX = event.getX(index);
                        primaryY = event.getY(index);
                        }
                    }
                if (secondaryPointerId >= 0) {
                    index = event.findPointerIndex(secondaryPointerId);
                    if (index >= 0) {
                        secondaryX = event.getX(index);
                        secondaryY = event.getY(index);
                        }
                    }
                // The final squared distance is compared with the one stored when the gesture
                // started, e.g. fingers that start 100 px apart (10000) and end 150 px apart
                // (22500) give 9; a distance that is equal or smaller gives 10.
                if ((primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY) > touchDistanceSq) {
                    result = 9;
                    } else {
                    result = 10;
                    }
                // Multi-touch ends only on the final up or cancel, not when a single pointer
                // lifts.
                multiTouchActive = false;
                } else {
                result = 1;
                }
            break;

    case MotionEvent.ACTION_DOWN:
    // The first finger of a gesture is tracked as pointer id 0.
    primaryPointerId = 0;
    primaryX = event.getX();
    primaryY = event.getY();
    result = 0;
    break;

    case MotionEvent.ACTION_MOVE:
    // During multi-touch a move only updates stored positions; result stays -1, so nothing is
    // posted and false is returned.
    if (multiTouchActive) {
        if (primaryPointerId >= 0) {
            index = event.findPointerIndex(primaryPointerId);
            if (index >= 0) {
                primaryX = event.getX(index);
                primaryY = event.getY(index);
                }
            }
        if (secondaryPointerId >= 0) {
            index = event.findPointerIndex(secondaryPointerId);
            if (index >= 0) {
                secondaryX = event.getX(index);
                secondaryY = event.getY(index);
                }
            }
        } else {
        primaryX = event.getX();
        primaryY = event.getY();
        result = 2;
        }
    break;

// secondary events
    case MotionEvent.ACTION_POINTER_DOWN: {
        // The pointer index is read from the bits above the action byte, then mapped to its id.
        int id = event.getPointerId((action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff);
        // The first extra finger becomes the secondary pointer and fixes the baseline distance for
        // the gesture.
        if (!multiTouchActive) {
            secondaryPointerId = id;
            multiTouchActive = true;
            index = event.findPointerIndex(secondaryPointerId);
            if (index >= 0) {
                secondaryX = event.getX(index);
                secondaryY = event.getY(index);
                touchDistanceSq = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
                }
            result = 8;
            break;
            }
        // A finger that replaces a lifted pointer refills the free slot; if both slots are taken,
        // the new finger is ignored.
        if (primaryPointerId == -1) {
            primaryPointerId = id;
            index = event.findPointerIndex(primaryPointerId);
            if (index >= 0) {
                primaryX = event.getX(index);
                primaryY = event.getY(index);
                } else {
                break;
                }
            } else {
            if (secondaryPointerId != -1) {
                break;
                }
            secondaryPointerId = id;
            index = event.findPointerIndex(secondaryPointerId);
            if (index >= 0) {
                secondaryX = event.getX(index);
                secondaryY = event.getY(index);
                } else {
                break;
                }
            }
    // After a slot is refilled the baseline is reset, so the spread or pinch is measured from the
    // new pair; no event is posted for this.
    touchDistanceSq = (primaryX - secondaryX) * (primaryX - secondaryX) + (primaryY - secondaryY) * (primaryY - secondaryY);
    break;
    }

    case MotionEvent.ACTION_POINTER_UP:
   {
// forget the lifted pointer
    int pointerUpId = event.getPointerId((action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff);
    // Only the matching slot is cleared; the other pointer keeps its last stored position for the
    // final comparison.
    if (primaryPointerId == pointerUpId) {
        primaryPointerId = -1;
        } else {
        if (secondaryPointerId == pointerUpId) {
            secondaryPointerId = -1;
            }
        }
    }
    break;
    }

// send touch event and return
    if (result != -1) {
        // Coordinates always come from pointer index 0 and are cut to int, even for gesture codes.
        return postEvent(result, (int) event.getX(), (int) event.getY());
            }
    return false;
    }

@Override
public boolean onTrackballEvent(final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
        // Trackball motion is scaled by 10 before truncation, e.g. 0.35 becomes 3; all trackball
        // actions return true.
        postEvent(3, (int) (10.0F * event.getX()), (int) (10.0F * event.getY()));
        }
    return true;
    }

}
