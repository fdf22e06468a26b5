/*
 * A ViewGroup that holds two DrawView children and sizes itself to a stored width and height. The
 * size is taken from a FrameLayout when the view is built and can be replaced through setSize;
 * onMeasure reports it within the limits the parent's measure spec allows.
 */
package com.norreza.melodigramandroid.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PreviewMaskLayout extends ViewGroup {
	
	private final String TAG = "Preview";
	private int parent_height;
    private int parent_width;
    DrawView mSurfaceView;
    DrawView botton_SurfaceView;
	
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the stored size unless the spec forbids it. Under EXACTLY it takes the
        // spec size; under AT_MOST it takes the smaller of the two. For example, a stored width of
        // 1080 with AT_MOST 720 measures as 720.
        int w = resolveSize(getParent_width(), widthMeasureSpec);
        int h = resolveSize(getParent_height(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
	
	public PreviewMaskLayout(Context context, DrawView sv, DrawView bsv, FrameLayout parent){
	        super(context);
	        
	        // getHeight and getWidth return 0 until the FrameLayout has been laid out, so setSize
	        // may be needed once real sizes are known.
	        setParent_height(parent.getHeight());
	        setParent_width(parent.getWidth());
	        
			mSurfaceView = sv;
			botton_SurfaceView = bsv;
	        
	        addView(mSurfaceView);
	        addView(botton_SurfaceView);
	    }

	public int getParent_width() {
		return parent_width;
	}



	public void setParent_width(int parent_width) {
		this.parent_width = parent_width;
	}



	public int getParent_height() {
		return parent_height;
	}



	public void setParent_height(int parent_height) {
		this.parent_height = parent_height;
	}
	
	/**
	 * Only stores the values; they take effect at the next measure pass.
	 */
	public void setSize(int width, int height){
    	setParent_height(height);
    	setParent_width(width);
    }
}
