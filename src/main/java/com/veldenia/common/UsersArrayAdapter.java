/*
 * Adds nothing to ArrayAdapter: each User appears in the given text view resource through its
 * toString().
 */
package com.veldenia.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldenia.Object.User;

import java.util.List;

public class UsersArrayAdapter extends ArrayAdapter<User> {

	public UsersArrayAdapter(Context context, int	textViewResourceId,	List<User>	objects) {
		super(context, textViewResourceId, objects);
	}
}
