/*
 * Backs a list of User rows showing the full name and a thumbnail. getView sets the name on the
 * calling thread, then starts a background thread for each rebuilt row that looks up the picture.
 * That thread passes the chosen image to one of the showBitmap overloads, which post the image
 * change to the UI thread of the Activity the adapter was built with. refill replaces the contents
 * of the list shared with the ArrayAdapter superclass and asks the view to redraw.
 */
package com.veldenia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.common.MyImageHelper;
import com.veldenia.common.MyNetworkHelper;

import java.util.List;

public class UserArrayAdapter extends ArrayAdapter<User> {
	private final Context context;
	private final List<User> values;
    private LayoutInflater mInflater;
	
	public UserArrayAdapter(Context context, List<User> users) {
		super(context, R.layout.list_user, users);
		this.context = context;
		this.values = users;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void refill(List<User> newList) {
		values.clear();
		values.addAll(newList);
		notifyDataSetChanged();
	}
	
	/**
	 * Requires context to be an Activity, because the cast is how the image update reaches the UI
	 * thread from the loader thread.
	 */
	private void showBitmap(final ImageView imageView, final Bitmap bitmap){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	imageView.setImageBitmap(bitmap);
            }
        });
    }
	
	/**
	 * Same as the bitmap overload but sets a drawable resource, used here for the default icon.
	 */
	private void showBitmap(final ImageView imageView, final int id){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	imageView.setImageResource(id);
            }
        });
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = getItem(position);
		Integer previousUserId = null;
		boolean canSet = true;
		
		if (convertView != null) {
			if (convertView.getTag() != null) {
				previousUserId = (Integer) convertView.getTag();
			}
		}
		
		if (previousUserId != null && user.getId() == previousUserId) {
			canSet = false;
		}
		
		if (user != null && canSet) {
			convertView = mInflater.inflate(R.layout.list_user, null);
			// Customize the user entry in the list
			final TextView textView = (TextView) convertView.findViewById(R.id.label);
			final ImageView logoView = (ImageView) convertView.findViewById(R.id.logo);
			convertView.setTag(user.getId());
			
			// Set the title text of the user in the list
			if (textView != null) {
				String userInfo = user.getFirstName() + " " + user.getSurname();
				textView.setText(userInfo);
			}
			
			// Set the thumbnail of the user in the list
			if (logoView != null) {
				new Thread(new Runnable() {
			        public void run() {
			        	Bitmap bitmap = MyImageHelper.getBitmapFromMemoryCache(user.getPicture());
		        		Bitmap mHttpBitmap = null;
		        		Bitmap mGalleryBitmap = null;
		        		Bitmap mCustomBitmap = null;
		        		
		        		// On a cache miss all three sources are fetched in turn. An
		        		// OutOfMemoryError stops the sequence and leaves the bitmaps not yet
		        		// fetched null, so the choice below falls through to later options or the
		        		// default icon.
		        		if (bitmap == null) {
		        			try {
		        				mHttpBitmap = MyImageHelper.getAndCacheHttpBitmap(user.getPicture());
		        				mGalleryBitmap = MyImageHelper.getAndCacheGalleryBitmap(user.getPicture());
		        				mCustomBitmap = MyImageHelper.getAndCacheCustomBitmap(user.getPicture());
		        			} catch (OutOfMemoryError e) {
		        				e.printStackTrace();
		        			}
		        		}
		            
			            // Priority is the cached bitmap, then the HTTP bitmap but only while
			            // online, then custom, then gallery, then the default icon.
			            if (bitmap != null)
							showBitmap(logoView, bitmap);
			            else if (MyNetworkHelper.isOnline((Activity) getContext()) && mHttpBitmap != null)
			            	showBitmap(logoView, mHttpBitmap);
			            else if (mCustomBitmap != null)
			            	showBitmap(logoView, mCustomBitmap);
						else if (mGalleryBitmap != null)
							showBitmap(logoView, mGalleryBitmap);
						else
							showBitmap(logoView, R.drawable.icondefault);
			        }
			    }).start();
			}
		}
		return convertView;
	}
}
