/*
 * Shows one of the two photos kept in the shared temp folder on external storage. The profile
 * photo is shown when the "prof" extra is true or missing, and the cover photo when it is false.
 */
package am.tir.googlepluscs.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

public class Editor extends Activity{
	Bitmap bmp;
	ImageView iv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		initEffects();
	}

	private void initEffects() {
		// Because the default is true, an intent without the extra opens the profile photo.
		if (getIntent().getBooleanExtra("prof", true))
			bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/Google+ Cover Shooter/Google+ Cover temp/Profile Photo.jpg");
		else
			bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/Google+ Cover Shooter/Google+ Cover temp/Cover Photo.jpg");
		
		iv = (ImageView)findViewById(R.id.ivImage);
		// If the file cannot be decoded, bmp is null and the view shows no image.
		iv.setImageBitmap(bmp);
	}
}
