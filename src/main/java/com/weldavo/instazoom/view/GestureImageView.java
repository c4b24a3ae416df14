/*
 * An ImageView that turns touches into tap callbacks for an OnDoubleTapListener. Every constructor
 * runs sharedConstructing, which feeds each touch event to a GestureDetector wired to the inner
 * GestureListener. That listener forwards long presses, confirmed single taps and double taps to
 * the listener that was set, and does nothing while none is set.
 */
package com.weldavo.instazoom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldavo.instazoom.OnDoubleTapListener;
import com.weldavo.instazoom.util.Log;

public class GestureImageView extends ImageView {
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;
    private OnDoubleTapListener mDoubleTapListener;
    private Context context;

    public GestureImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public GestureImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context){
        super.setClickable(true);
        this.context = context;
        mGestureListener = new GestureListener();
        Log.e("Adding", "Listener:::");
        mGestureDetector = new GestureDetector(context, mGestureListener, null, true);
        // The touch listener returns true for every event, so the view's own onTouchEvent is
        // skipped and taps reach callers only through the double-tap listener.
        setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Redraws the view after every event, including events the detector ignores.
				GestureImageView.this.invalidate();
				return true;
			}
		});
    }
    
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
    	mDoubleTapListener = listener;
    }
    
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {      
    	
    	@Override
    	public void onLongPress(MotionEvent e) {
    		Log.e("onLongPressed", "onLongPressed");
    		
    		if (mDoubleTapListener != null) {
    			mDoubleTapListener.onLongTap();
    		}
    	}
    	
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {    
        	Log.e("onSingleTapConfirmed", "onSingleTapConfirmed");
        	if (mDoubleTapListener != null) {
        		mDoubleTapListener.onSingleTap();
        	}
        	return false;
        }
       
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	Log.e("onDoubleTap", "onDoubleTap");
        	if (mDoubleTapListener != null) {
        		mDoubleTapListener.onDoubleTap();
        	}
        	return true;
        }
    }
}
