/*
 * Previews a cover photo and a profile photo from the temp folder, placed over a frame image, and
 * on Save copies both into a permanent photo folder under a name the user types. onCreate calls
 * initAll, which sizes every view from the screen width, decodes both photos and wires the
 * buttons. Save shows a wait dialog and runs this class's run() on a new thread. run() picks a
 * free file name, copies the two files, reports the result with a toast on the UI thread, and then
 * sends a media broadcast. userFileName is written by the click handler before the thread starts,
 * and run() then replaces it with the name it settles on.
 */
package am.tir.googlepluscs.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class GPSaveOrUpload extends Activity implements Runnable {
	/**
	 * Screen size in pixels from the default display; only the width drives the layout below.
	 */
	int screenwdh, screenhgt;

	/**
	 * Cover view geometry in pixels: left and top margins inside saveLayout, then size.
	 */
	int GP_CP_STARTX;
	int GP_CP_STARTY;
	int GP_CP_WIDTH;
	int GP_CP_HEIGHT;

	/**
	 * Profile view geometry, worked out the same way as the cover fields.
	 */
	int GP_PP_STARTX;
	int GP_PP_STARTY;
	int GP_PP_WIDTH;
	int GP_PP_HEIGHT;

	int GP_CP_H;
	int GP_CP_W;
	int GP_PP_H;
	int GP_PP_W;

	// ELEMENTS
	RelativeLayout saveLayout;
	Button bSave;
	Button bShootAgain;
	EditText etFN;

	ImageView ivFrame, ivCP, ivPP;
	Bitmap bmpCP, bmpPP;
	RelativeLayout.LayoutParams paramFrame, paramCP, paramPP;

	ProgressDialog dialog;

	/**
	 * These File fields are filled in only by run(), on the worker thread.
	 */
	File imageFileName = null;
	File imageFileFolder = null;
	File tempProfile = null;
	File tempCover = null;
	File tempFileFolder = null;

	private String userFileName;
	private String tempFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_save_or_upload);
		initAll();
	}

	private void initAll() {
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		screenwdh = m.widthPixels;
		screenhgt = m.heightPixels;

		saveLayout = (RelativeLayout) findViewById(R.id.saveLayout);
		bSave = (Button) findViewById(R.id.btnSave);
		bShootAgain = (Button) findViewById(R.id.btnShootAgain);
		etFN = (EditText) findViewById(R.id.editFN);

		ivFrame = (ImageView) findViewById(R.id.imageFrame);
		ivCP = (ImageView) findViewById(R.id.imageCP);
		ivPP = (ImageView) findViewById(R.id.imagePP);

		// Positions and sizes scaled from a 950 px wide reference layout
		GP_CP_STARTX = screenwdh * 8 / 950;
		// Multiplying before dividing keeps integer precision: with a 480 px width, 480*80/950
		// gives 40, whereas 80/950 alone would truncate to 0. Heights also scale from the width,
		// so the aspect ratio holds on any screen.
		GP_CP_STARTY = screenwdh * 80 / 950;
		GP_CP_WIDTH = screenwdh * 940 / 950;
		GP_CP_HEIGHT = screenwdh * 180 / 950;

		GP_PP_STARTX = screenwdh * 639 / 950;
		GP_PP_STARTY = screenwdh * 41 / 950;
		GP_PP_WIDTH = screenwdh * 250 / 950;
		// The profile area is square, 250 by 250 reference units.
		GP_PP_HEIGHT = screenwdh * 250 / 950;

		bmpCP = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+ "/Google+ Cover Shooter/Google+ Cover temp/Cover Photo.jpg");
		bmpPP = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+ "/Google+ Cover Shooter/Google+ Cover temp/Profile Photo.jpg");
		ivCP.setImageBitmap(bmpCP);
		ivPP.setImageBitmap(bmpPP);

		// The frame's height is 297/950 of the width; a 720 px screen gives 720*297/950 = 225.
		paramFrame = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				screenwdh * 297 / 950);
		paramFrame.topMargin = screenwdh * 20 / 950;
		paramFrame.leftMargin = 0;
		paramCP = new RelativeLayout.LayoutParams(GP_CP_WIDTH, GP_CP_HEIGHT);
		paramCP.topMargin = GP_CP_STARTY;
		paramCP.leftMargin = GP_CP_STARTX;
		paramPP = new RelativeLayout.LayoutParams(GP_PP_WIDTH, GP_PP_HEIGHT);
		paramPP.topMargin = GP_PP_STARTY;
		paramPP.leftMargin = GP_PP_STARTX;
		ivFrame.setLayoutParams(paramFrame);
		// FIT_XY stretches each bitmap to fill its computed box, ignoring the bitmap's own aspect
		// ratio.
		ivFrame.setScaleType(ScaleType.FIT_XY);
		ivCP.setLayoutParams(paramCP);
		ivCP.setScaleType(ScaleType.FIT_XY);
		ivPP.setLayoutParams(paramPP);
		ivPP.setScaleType(ScaleType.FIT_XY);

		bSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read here on the UI thread, because run() executes on a worker
				// thread.
				userFileName = etFN.getText().toString();
				// The dialog's empty title and message are replaced by the custom wait layout.
				dialog = ProgressDialog.show(GPSaveOrUpload.this, "", "");
				dialog.setContentView(R.layout.wait_dialog);
				((TextView) dialog.findViewById(R.id.wait))
						.setText(R.string.dialog_gp_saving);
				Thread thread = new Thread(GPSaveOrUpload.this);
				thread.start();
			}
		});
		bShootAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent go = new Intent(GPSaveOrUpload.this, GPShooter.class);
				// The width limits are passed through unchanged, with defaults of 2560 and 1600
				// when the incoming intent lacks them.
				go.putExtra("maxWidth",
						getIntent().getIntExtra("maxWidth", 2560));
				go.putExtra("minWidth",
						getIntent().getIntExtra("minWidth", 1600));
				startActivity(go);
				// finish() removes this screen, so the back button won't return to it.
				finish();
			}
		});

		ivCP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent go = new Intent(GPSaveOrUpload.this, Editor.class);
				// false makes Editor load the cover photo instead of the profile photo.
				go.putExtra("prof", false);
				startActivity(go);
			}
		});

		ivPP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent go = new Intent(GPSaveOrUpload.this, Editor.class);
				go.putExtra("prof", true);
				startActivity(go);
			}
		});
	}

	@Override
	public void run() {
		imageFileFolder = new File(Environment.getExternalStorageDirectory(),
				"Google+ Cover Shooter/Google+ Cover Shooter Photos");
		tempFileFolder = new File(Environment.getExternalStorageDirectory(),
				"Google+ Cover Shooter/Google+ Cover temp");

		if (!imageFileFolder.exists())
			imageFileFolder.mkdirs();

		// File saving execution
		int i = 1;
		tempFileName = userFileName;
		// The suffix grows until neither file of the pair exists. For example, if "Trip Cover.jpg"
		// exists, "Trip_1" is tried, then "Trip_2", and so on. The two saved files therefore share
		// one base name and overwrite nothing.
		while (new File(imageFileFolder, tempFileName + " Profile.jpg").exists()
				|| new File(imageFileFolder, tempFileName + " Cover.jpg")
						.exists()) {
			tempFileName = userFileName + "_" + i++;
		}
		userFileName = tempFileName;

		tempProfile = new File(tempFileFolder, "Profile Photo.jpg");
		tempCover = new File(tempFileFolder, "Cover Photo.jpg");
		// Profile Picture saving
		try {
			// The profile photo is copied first. If it throws, the cover copy is skipped; if the
			// cover copy fails, the profile copy remains.
			copyFile(tempProfile, new File(imageFileFolder, userFileName
					+ " Profile.jpg"));
			// Cover Photo Saving
			copyFile(tempCover, new File(imageFileFolder, userFileName
					+ " Cover.jpg"));
			// Toasts are UI work, so they are posted back to the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(GPSaveOrUpload.this,
							getResources().getString(R.string.dialog_saved),
							Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(GPSaveOrUpload.this,
							getResources().getString(R.string.dialog_save_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			// The dialog is dismissed on success and on failure alike.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// This runs after both outcomes and announces the external storage root as mounted, so
		// media indexing can pick up the new files.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	/**
	 * Copies the whole of src into dst by transferring from position 0 for src's full size;
	 * FileOutputStream creates dst or truncates it.
	 */
	public void copyFile(File src, File dst) throws IOException {
		// Both channels are closed in finally, even when opening dst or transferTo throws.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}
