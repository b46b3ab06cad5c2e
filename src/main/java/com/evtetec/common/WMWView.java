/*
 * A GLSurfaceView that hands drawing to a WMWRenderer and turns Android touch events into began,
 * moved and ended calls on it, with coordinates given as fractions of the view's current width and
 * height. Touch data is staged in shared static arrays that copyTouch and copyTouches fill just
 * before each renderer call, so each call reads whatever the latest copy left there. Pause, resume
 * and low-memory handling track a running flag and use reflection to ask the base class to keep
 * its EGL context while paused. The size recorded at layout is later scaled to fix the drawing
 * surface size.
 */
package com.evtetec.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class WMWView extends GLSurfaceView
{
    private WMWRenderer _renderer;
    private boolean _running = false;
    private boolean _setPreserveOnPause = false;
    private final static int MAX_TOUCHES = 10;
    /**
     * These arrays are static, so every instance writes the same slots; slot c holds the c-th
     * touch handed to the renderer.
     */
    private static float[] _xPos = new float[MAX_TOUCHES];
    private static float[] _yPos = new float[MAX_TOUCHES];
    private static float[] _xLastPos = new float[MAX_TOUCHES];
    private static float[] _yLastPos = new float[MAX_TOUCHES];
    private static int[] _ids = new int[MAX_TOUCHES];
    private static int _originalWidth;
    private static int _originalHeight;

    public WMWView(Context context, String activityPackageName)
    {
        super(context);
        _running = true;

        // The view is not laid out yet here, so these reads normally give 0 until onLayout stores
        // the real size.
        _originalWidth = this.getWidth();
        _originalHeight = this.getHeight();
        Log.e("WMWJava", "WMWView original size width: [" + _originalWidth + "] height:[" + _originalHeight + "]");

        _renderer = new WMWRenderer(context, activityPackageName);
        setRenderer(_renderer);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        _originalWidth = right - left;
        _originalHeight = bottom - top;
        Log.e("WMWJava", "onLayout original size width: [" + _originalWidth + "] height:[" + _originalHeight + "]");
    }

    /**
     * Writes only slot 0. With motion history, the first historical sample becomes the last
     * position; without it, whatever slot 0 held before is kept as the last position.
     */
    private final void copyTouch(MotionEvent e,int ix)
    {
        if (e.getHistorySize() >= 1)
        {
            _xLastPos[0] = e.getHistoricalX(ix, 0)/this.getWidth();
            _yLastPos[0] = e.getHistoricalY(ix, 0)/this.getHeight();
        }
        else
        {
            _xLastPos[0] = _xPos[0];  // no motion history so last pos is currentpos
            _yLastPos[0] = _yPos[0];
        }
        _xPos[0] = e.getX(ix)/this.getWidth();
        _yPos[0] = e.getY(ix)/this.getHeight();
        _ids[0] = e.getPointerId(ix);
    }

    /**
     * Packs every pointer except the one at index ix into slots from 0 upward, so passing -1
     * copies all pointers. For example, three pointers with ix 1 fill slots 0 and 1 from pointers
     * 0 and 2.
     */
    private final void copyTouches(MotionEvent e,int ix)
    {
        int c = 0;
        for (int i = 0; i < e.getPointerCount(); i++)
        {
            if (i != ix)
            {
                if (e.getHistorySize() >= 1)
                {
                    _xLastPos[c] = e.getHistoricalX(i, 0)/this.getWidth();
                    _yLastPos[c] = e.getHistoricalY(i, 0)/this.getHeight();
                }
                else
                {
                    _xLastPos[c] = _xPos[c];  // no motion history so last pos is currentpos
                    _yLastPos[c] = _yPos[c];
                }
                _xPos[c] = e.getX(i)/this.getWidth();
                _yPos[c] = e.getY(i)/this.getHeight();
                 _ids[c] = e.getPointerId(i);
                 c++;
            }
        }
    }

    // override the TouchEvent to pass the info over to the renderer
    @Override
    public boolean onTouchEvent(final MotionEvent e)
    {
        int nIndex = -1;

        int c = e.getPointerCount();
        int action = e.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Pointer index of the finger that changed, taken from the action bits; used only by the
        // POINTER_DOWN and POINTER_UP cases.
        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN:
                nIndex = -1;
                copyTouches(e, nIndex);
                _renderer.rendererTouchBegan(c, _xPos, _yPos, _ids);
                break;
            case MotionEvent.ACTION_UP:
                nIndex = -1;
                copyTouches(e, nIndex);
                _renderer.rendererTouchEnded(c, _xPos, _yPos, _ids);
                break;
            case MotionEvent.ACTION_MOVE:
                nIndex = -1;
                copyTouches(e, nIndex);
                _renderer.rendererTouchMoved(c, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // index tells you which finger came down - forge
                // a touch began at that location
                nIndex = index;
                copyTouch(e, nIndex);
                _renderer.rendererTouchBegan(1, _xPos, _yPos, _ids);
                // followed by a touch move for the others
                copyTouches(e, nIndex);
                _renderer.rendererTouchMoved(c - 1, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // index tells you which finger went up - forge
                // a touch moved for all the others
                nIndex = index;
                // Here the remaining fingers are reported first, then slot 0 is overwritten with
                // the finger that left.
                copyTouches(e, nIndex);
                _renderer.rendererTouchMoved(c - 1, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
                // followed by a touch ended for the finger that left
                copyTouch(e, nIndex);
                _renderer.rendererTouchEnded(1, _xPos, _yPos, _ids);
                break;
        }

        // Blocks the thread delivering the event for 20 ms on every touch event before reporting
        // it handled.
        SystemClock.sleep(20);
        return true;
    }

    @Override
    public void onResume()
    {
        _running = true;
        super.onResume();

        // Only onLowMemory sets this flag, so preservation is re-enabled only after a low-memory
        // pause.
        if(_setPreserveOnPause)
            attemptSetPreserveEGLContextOnPause(true);
    }

    @Override
    public void onPause()
    {
        _running = false;
        super.onPause();
    }

    /**
     * Acts only while paused. If the reflective call that turns preservation off succeeds, it
     * repeats the base pause and sets the flag that makes onResume turn preservation back on.
     */
    public void onLowMemory()
    {
        // try to preserve the EGL context when the view is paused,
        // but don't complain if it isn't possible.
        if(!_running)
        {   
            if(attemptSetPreserveEGLContextOnPause(false))
            {
                super.onPause();
                _setPreserveOnPause = true;
            }
        }
    }

    /**
     * Returns true only when the method is found and invoked; any exception from the lookup or the
     * call is logged and gives false.
     */
    public boolean attemptSetPreserveEGLContextOnPause(boolean enable)
    {
        try
        {
            //Use reflection to optionally set this
            Method m = GLSurfaceView.class.getDeclaredMethod("setPreserveEGLContextOnPause", new Class[] { Boolean.TYPE });
            if(m != null) {
                m.invoke(this, new Object[] { enable});
                return true;
            }
        }
        catch(Exception e)
        {
            Log.e("WMWJava", "WMWView setPreserveEGLContextOnPause not available");
        }

        return false;
    }

    /**
     * percent is a fraction: 0.5 with a 1280 by 720 layout gives 640 by 360, with the cast
     * truncating any remainder.
     */
    public void setSizeAsPercentOfOriginal(float percent)
    {
        int w = (int)(_originalWidth*percent);
        int h = (int)(_originalHeight*percent);
        Log.e("WMWJava","Setting size width: [" + w + "] height:[" + h + "]");
        this.getHolder().setFixedSize(w,h);
    }

    //lets have a getter for the renderer 
    public WMWRenderer getRenderer()
    {
        return _renderer;
    }

}
