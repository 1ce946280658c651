package com.veldenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The graphs screen's gallery of charts (layout graphs, id gallery); a plain Gallery.
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {
	/**
	 * All three standard constructors are kept so layout XML can inflate the view with or without
	 * a style.
	 */
	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
