package com.veldenia.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Lets children of an ActivityGroup see their real parent and hand finish() to it, as Android does. */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	/**
	 * Robolectric sets this to the activity this shadow stands behind.
	 */
	@RealObject
	Activity real;

	@Implementation
	protected Activity getParent() {
		// mParent is Activity's own field, set only when the activity is embedded in another, such
		// as an ActivityGroup child. For a top-level activity it is null, so the plain shadow
		// answer is used.
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		return parent != null ? parent : super.getParent();
	}

	@Implementation
	protected void finish() {
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		// For an embedded child, Android's finish() hands the decision to the parent. Calling
		// super.finish() here would close the child alone.
		if (parent != null)
			parent.finishFromChild(real);
		else
			super.finish();
	}

	/** Replaces ShadowActivityGroup, whose getCurrentActivity() is always null. */
	@Implements(android.app.ActivityGroup.class)
	public static class ShadowEmbeddedActivityGroup extends ShadowEmbeddedActivity {
	}

	/** Replaces ShadowTabActivity, so that its children reach the shadow above. */
	@Implements(android.app.TabActivity.class)
	public static class ShadowEmbeddedTabActivity extends ShadowEmbeddedActivity {
	}

	/** Replaces ShadowTabHost, so that the real TabHost starts tab contents. */
	@Implements(android.widget.TabHost.class)
	public static class ShadowRealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	/** Replaces ShadowTabSpec. */
	@Implements(android.widget.TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
