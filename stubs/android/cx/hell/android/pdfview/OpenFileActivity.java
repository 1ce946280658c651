/*
 * Stands in for the APV PDF viewer, which cannot be had here: it renders nothing and shows only
 * which document was opened (the file name and path of the intent's data Uri).
 */
package cx.hell.android.pdfview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class OpenFileActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		if (uri == null) {
			text.setText("No document");
		} else {
			String path = uri.getPath() != null ? uri.getPath() : uri.toString();
			text.setText(uri.getLastPathSegment() + "\n" + path);
		}
		setContentView(text);
	}
}
