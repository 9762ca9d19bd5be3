/*
 * Captures one still photo with the device camera and cuts two fixed-proportion regions out of it,
 * saving each as a full-quality JPEG in a temp folder on external storage before opening
 * GPSaveOrUpload. onResume opens the camera and wires the shoot and effect buttons. surfaceChanged
 * picks preview and picture sizes, which fill shared fields (prevWidth/prevHeight,
 * actWidth/actHeight, mustCrop and the GP_* rectangles) that the later crop steps read. A click
 * autofocuses and takes the picture, the picture callback releases the camera, and cppSave runs
 * onPictureTake on a worker thread to decode, crop and save. onPictureTake finishes the activity
 * in its finally block whatever the outcome.
 */
package am.tir.googlepluscs.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import jjil.algorithm.RgbShrink;
import jjil.algorithm.RgbStretch;
import jjil.android.RgbImageAndroid;
import jjil.core.RgbImage;

public class GPShooter extends Activity implements OnClickListener {
	private SurfaceView			preview				= null;
	private SurfaceHolder		previewHolder		= null;
	private Camera				camera				= null;
	private boolean				inPreview			= false;
	ProgressDialog				dialog;
	ImageButton					buttonShoot;
	ImageView					image;
	Bitmap						orig;
	Paint						pnt;
	File						imageFileFolder		= null;
	private LayoutParams		imgLP;
	/**
	 * Set by getBestPictureSize when the chosen picture size does not share the surface's aspect
	 * ratio; createCroppedBitmap then cuts the decoded picture to the preview's ratio.
	 */
	boolean						mustCrop;
	/**
	 * Upper and lower picture-width bounds taken from the intent, 2560 and 1600 when the extras
	 * are absent.
	 */
	int							MAX_WIDTH;
	int							MIN_WIDTH;
	/**
	 * Picture size the camera was set to; prevWidth/prevHeight hold the preview size and give the
	 * aspect ratio for cropping.
	 */
	int							actWidth;
	int							actHeight;
	int							prevWidth;
	int							prevHeight;
	/**
	 * Cover region in picture pixels (start, width, height) plus its fixed output size GP_CP_W x
	 * GP_CP_H, all set by initPictureSizes.
	 */
	int							GP_CP_STARTX;
	int							GP_CP_STARTY;
	int							GP_CP_WIDTH;
	int							GP_CP_HEIGHT;
	int							GP_CP_W;
	int							GP_CP_H;
	/**
	 * Profile region in picture pixels plus its fixed 250 x 250 output size, set by
	 * initPictureSizes.
	 */
	int							GP_PP_STARTX;
	int							GP_PP_STARTY;
	int							GP_PP_WIDTH;
	int							GP_PP_HEIGHT;
	int							GP_PP_W;
	int							GP_PP_H;
	int							screenhgt;
	int							screenwdh;
	Button						btnEffectAqua;
	Button						btnEffectBBoard;
	Button						btnEffectMono;
	Button						btnEffectNegative;
	Button						btnEffectNormal;
	Button						btnEffectPosterize;
	Button						btnEffectSepia;
	Button						btnEffectSolarize;
	Button						btnEffectWBoard;
	OnClickListener				effectClick;
	
	@Override
	public void
		onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gp_shooter);
		
		image = (ImageView) findViewById(R.id.image);
		preview = (SurfaceView) findViewById(R.id.surface);
		previewHolder = preview.getHolder();
		// The surface callback is where the camera gets its preview display, sizes and modes.
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenwdh = displaymetrics.widthPixels;
		screenhgt = displaymetrics.heightPixels;
		
		// setLP reads screenwdh, so it must follow the display metrics above.
		setLP();
		
		// Fixing the buffer at screen size gives surfaceChanged those dimensions to choose the
		// preview and picture sizes against.
		previewHolder.setFixedSize(screenwdh, screenhgt);
		
		MAX_WIDTH = getIntent().getIntExtra("maxWidth", 2560);
		MIN_WIDTH = getIntent().getIntExtra("minWidth", 1600);
		pnt = new Paint();
		pnt.setColor(Color.LTGRAY);
		pnt.setTextSize(12.0f);
		pnt.setAntiAlias(true);
	}
	
	/**
	 * Needs both an open camera and an already built effectClick: checkEffect queries the camera,
	 * and setOnClickListener stores whatever effectClick holds at call time. The Normal button is
	 * never checked, so it stays visible.
	 */
	private void
		initEffectButtons ()
	{
		btnEffectAqua = (Button) findViewById(R.id.btnEffectAqua);
		btnEffectBBoard = (Button) findViewById(R.id.btnEffectBBoard);
		btnEffectMono = (Button) findViewById(R.id.btnEffectMono);
		btnEffectNegative = (Button) findViewById(R.id.btnEffectNegative);
		btnEffectNormal = (Button) findViewById(R.id.btnEffectNormal);
		btnEffectPosterize = (Button) findViewById(R.id.btnEffectPosterize);
		btnEffectSepia = (Button) findViewById(R.id.btnEffectSepia);
		btnEffectSolarize = (Button) findViewById(R.id.btnEffectSolarize);
		btnEffectWBoard = (Button) findViewById(R.id.btnEffectWBoard);
		
		btnEffectAqua.setOnClickListener(effectClick);
		btnEffectBBoard.setOnClickListener(effectClick);
		btnEffectMono.setOnClickListener(effectClick);
		btnEffectNegative.setOnClickListener(effectClick);
		btnEffectNormal.setOnClickListener(effectClick);
		btnEffectPosterize.setOnClickListener(effectClick);
		btnEffectSepia.setOnClickListener(effectClick);
		btnEffectSolarize.setOnClickListener(effectClick);
		btnEffectWBoard.setOnClickListener(effectClick);
		
		if (!checkEffect("aqua"))
		{
			btnEffectAqua.setVisibility(View.GONE);
		}
		if (!checkEffect("blackboard"))
		{
			btnEffectBBoard.setVisibility(View.GONE);
		}
		if (!checkEffect("mono"))
		{
			btnEffectMono.setVisibility(View.GONE);
		}
		if (!checkEffect("negative"))
		{
			btnEffectNegative.setVisibility(View.GONE);
		}
		if (!checkEffect("posterize"))
		{
			btnEffectPosterize.setVisibility(View.GONE);
		}
		if (!checkEffect("sepia"))
		{
			btnEffectSepia.setVisibility(View.GONE);
		}
		if (!checkEffect("solarize"))
		{
			btnEffectSolarize.setVisibility(View.GONE);
		}
		if (!checkEffect("whiteboard"))
		{
			btnEffectWBoard.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * True only on an exact, case-sensitive match in the camera's supported list; a null list
	 * counts as no support, so its button is hidden.
	 */
	private boolean
		checkEffect (String eff)
	{
		List<String> supEffs = camera.getParameters().getSupportedColorEffects();
		if (supEffs == null)
		{
			return false;
		}
		for (String seff : supEffs)
		{
			if (eff.equals(seff))
			{
				return true;
			}
		}
		return false;
	}
	
	private void
		initEffectClick ()
	{
		effectClick = new OnClickListener () {
			
			@Override
			public void
				onClick (View v)
			{
				// Parameters are read fresh on each click, so the current sizes and modes are kept
				// and only the color effect changes; an id not in the switch sends them back
				// unchanged.
				Camera.Parameters parameters = camera.getParameters();
				switch (v.getId())
				{
					case R.id.btnEffectSolarize:
						parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
						break;
					case R.id.btnEffectPosterize:
						parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
						break;
					case R.id.btnEffectWBoard:
						parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
						break;
					case R.id.btnEffectBBoard:
						parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
						break;
					case R.id.btnEffectSepia:
						parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
						break;
					case R.id.btnEffectMono:
						parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
						break;
					case R.id.btnEffectNegative:
						parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
						break;
					case R.id.btnEffectAqua:
						parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
						break;
					case R.id.btnEffectNormal:
						parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
						break;
				}
				
				// The camera may refuse a change while previewing, so the retry stops the preview,
				// applies it and restarts; a second failure only shows a toast.
				try
				{
					camera.setParameters(parameters);
				}
				catch (Exception ex)
				{
					try
					{
						camera.stopPreview();
						camera.setParameters(parameters);
						camera.startPreview();
					}
					catch (Exception ex1)
					{
						Toast.makeText(GPShooter.this, R.string.effect_error, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		};
	}
	
	/**
	 * Scales a layout 950 units wide to the given picture width with truncating integer math; for
	 * width 1900 the profile region starts at (1270, 42) and is 500 x 500, and the cover region
	 * starts at (10, 120) and is 1880 x 360.
	 */
	private void
		initPictureSizes (int width)
	{
		GP_PP_STARTX = (width * 635) / 950;
		GP_PP_STARTY = (width * 21) / 950;
		GP_PP_WIDTH = (width * 250) / 950;
		GP_PP_HEIGHT = (width * 250) / 950;
		// Output sizes stay fixed whatever the picture width.
		GP_PP_W = 250;
		GP_PP_H = 250;
		GP_CP_STARTX = (width * 5) / 950;
		GP_CP_STARTY = (width * 60) / 950;
		GP_CP_WIDTH = (width * 940) / 950;
		GP_CP_HEIGHT = (width * 180) / 950;
		GP_CP_W = 940;
		GP_CP_H = 180;
	}
	
	@Override
	public void
		onResume ()
	{
		super.onResume();
		try
		{
			// Any failure in opening the camera or wiring the buttons prints the trace and closes
			// the activity.
			camera = Camera.open();
			setShootButtonListener();
			// Must precede initEffectButtons, which attaches effectClick to each button.
			initEffectClick();
			initEffectButtons();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}
	
	private void
		setLP ()
	{
		// Image height is 297/950 of the screen width, e.g. a 480-pixel-wide screen gives 150;
		// FIT_XY stretches the content to that box.
		imgLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (screenwdh * 297) / 950);
		imgLP.topMargin = 0;
		imgLP.leftMargin = 0;
		image.setLayoutParams(imgLP);
		image.setScaleType(ScaleType.FIT_XY);
	}
	
	private void
		setShootButtonListener ()
	{
		// Re-attached on every resume, which re-enables capture after onClick detached the
		// listener.
		buttonShoot = (ImageButton) findViewById(R.id.buttonShoot);
		buttonShoot.setOnClickListener(this);
	}
	
	/**
	 * Picks the largest-area supported preview that fits inside width x height; if none fits, the
	 * smallest-area size. For an 800 x 480 surface and sizes 320x240, 640x480 and 1280x720 it
	 * returns 640x480. The result is also stored in prevWidth/prevHeight.
	 */
	private Camera.Size
		getBestPreviewSize (int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;
		
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if (size.width <= width && size.height <= height)
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					
					// Strictly greater, so on equal area the earlier size in the list wins.
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		
		if (result == null)
		{
			for (Camera.Size size : parameters.getSupportedPreviewSizes())
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					
					if (newArea < resultArea)
						result = size;
				}
			}
		}
		prevWidth = result.width;
		prevHeight = result.height;
		return result;
	}
	
	/**
	 * Picks the picture size in up to three passes and records it in actWidth/actHeight, then
	 * derives the crop rectangles from its width. For an 800 x 480 surface, 2560x1536 passes the
	 * first check because 2560*480 and 1536*800 both equal 1228800.
	 */
	private Camera.Size
		getBestPictureSize (int width, int height, Camera.Parameters parameters)
	{
		int tempMaxWidth = 0;
		Camera.Size result = null;
		// Reset on every call, so a later surface change can clear an earlier crop requirement.
		mustCrop = false;
		for (Camera.Size size : parameters.getSupportedPictureSizes())
		{
			if (size.width > tempMaxWidth)
			{
				// Widest size the camera offers, used below to tell whether a size of at least
				// MIN_WIDTH exists.
				tempMaxWidth = size.width;
			}
			
			// Cross-multiplication tests for an exact aspect-ratio match without floating point.
			if (size.width <= MAX_WIDTH && (size.width * height == size.height * width))
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		// Falls back when nothing matched the ratio, or the match is narrower than MIN_WIDTH
		// although a wider size exists; the largest size within MAX_WIDTH is then taken regardless
		// of ratio.
		if (result == null || ((MIN_WIDTH < tempMaxWidth) && result.width < MIN_WIDTH))
		{
			mustCrop = true;
			for (Camera.Size size : parameters.getSupportedPictureSizes())
			{
				
				if (size.width <= MAX_WIDTH)
				{
					if (result == null)
					{
						result = size;
					}
					else
					{
						int resultArea = result.width * result.height;
						int newArea = size.width * size.height;
						
						if (newArea > resultArea)
							result = size;
					}
				}
			}
		}
		// Reached only when every supported size is wider than MAX_WIDTH; the first listed size is
		// used and cropped.
		if (result == null)
		{
			mustCrop = true;
			result = parameters.getSupportedPictureSizes().get(0);
		}
		actWidth = result.width;
		actHeight = result.height;
		initPictureSizes(result.width);
		return result;
	}
	
	/**
	 * Runs on the worker thread from cppSave, which is why toasts go through runOnUiThread.
	 */
	private void
		onPictureTake (byte[] data)
	{
		imageFileFolder = new File(Environment.getExternalStorageDirectory(), "Google+ Cover Shooter/Google+ Cover temp");
		if (!imageFileFolder.exists())
		{
			imageFileFolder.mkdirs();
		}
		
		try
		{
			// createCroppedBitmap must run first: it sets orig and may recompute the rectangles
			// that both saves read.
			createCroppedBitmap(data);
			savePP(data);
			saveCP(data);
			Intent go = new Intent(GPShooter.this, GPSaveOrUpload.class);
			// The next activity gets the same width bounds this one received.
			go.putExtra("maxWidth", MAX_WIDTH);
			go.putExtra("minWidth", MIN_WIDTH);
			startActivity(go);
		}
		catch (jjil.core.Error e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			runOnUiThread(new Runnable () {
				
				public void
					run ()
				{
					Toast.makeText(GPShooter.this, R.string.dialog_save_failed, Toast.LENGTH_LONG).show();
				}
			});
		}
		catch (OutOfMemoryError e)
		{
			runOnUiThread(new Runnable () {
				
				public void
					run ()
				{
					Toast.makeText(GPShooter.this, R.string.toast_out_of_memory, Toast.LENGTH_LONG).show();
				}
			});
		}
		finally
		{
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			// photoCallback has normally released the camera already, so this only matters when it
			// is still held.
			if (camera != null)
			{
				if (inPreview)
				{
					camera.stopPreview();
				}
				
				inPreview = false;
				camera.release();
				camera = null;
			}
			finish();
		}
	}
	
	public void
		shoot ()
	{
		Log.e("shoot :", "yes");
		// The picture is taken whether or not focusing succeeded; the callback's camera parameter
		// shadows the field.
		camera.autoFocus(new Camera.AutoFocusCallback () {
			
			@Override
			public void
				onAutoFocus (boolean success, Camera camera)
			{
				camera.takePicture(null, null, photoCallback);
			}
		});
	}
	
	public void
		onClick (View v)
	{
		// Detaching the listener keeps repeated taps or the menu key from starting a second
		// capture.
		buttonShoot.setOnClickListener(null);
		shoot();
	}
	
	/**
	 * Passed as the third takePicture callback, so data holds the compressed JPEG that
	 * BitmapFactory later decodes.
	 */
	Camera.PictureCallback	photoCallback	= new Camera.PictureCallback () {
												
												public void
													onPictureTaken (final byte[] data, Camera camera)
												{
													// The camera is released as soon as the data
													// arrives; the null field makes onPause and
													// onPictureTake skip releasing it again.
													GPShooter.this.camera.release();
													GPShooter.this.camera = null;
													cppSave(data);
												}
											};
	
	void
		cppSave (final byte[] data)
	{
		// The dialog is created here on the UI thread, while decoding and saving run on the new
		// thread.
		dialog = ProgressDialog.show(GPShooter.this, "", "");
		dialog.setContentView(R.layout.wait_dialog);
		((TextView) dialog.findViewById(R.id.wait)).setText(R.string.dialog_preparing);
		
		new Thread () {
			
			public void
				run ()
			{
				try
				{
					// Waits about one second before processing; an interrupt only ends the wait
					// early.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{}
				onPictureTake(data);
			}
		}.start();
	}
	
	// Copies the pixels through a memory-mapped temp file into a new mutable bitmap
	private synchronized Bitmap
		convertToMutable (Bitmap bitmap)
	{
		// The mapped length of width*height*4 bytes matches ARGB_8888 at four bytes per pixel. The
		// input bitmap is recycled, so callers must use only the returned one, and the temp file
		// is deleted afterwards.
		File file = null;
		try
		{
			file = new File(imageFileFolder, "temp.txt");
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			FileChannel channel = randomAccessFile.getChannel();
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
			bitmap.copyPixelsToBuffer(map);
			bitmap.recycle();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The copy advanced the buffer, so it is rewound before reading the pixels back.
			map.position(0);
			bitmap.copyPixelsFromBuffer(map);
			channel.close();
			randomAccessFile.close();
		}
		catch (FileNotFoundException ex)
		{
			Log.i("Mutanting", "::onActivityResult:" + Log.getStackTraceString(ex));
		}
		catch (IOException ex)
		{
			Log.i("Mutanting", "::onActivityResult:" + Log.getStackTraceString(ex));
		}
		finally
		{
			file.delete();
		}
		return bitmap;
	}
	
	private synchronized void
		createCroppedBitmap (byte[] data)
	{
		
		// The picture is relatively taller than the preview: full width is kept and a band is cut
		// from the vertical center. For a 2048 x 1536 picture and 800 x 480 preview, the band is
		// 1228 tall starting at y 154.
		if (mustCrop && actHeight * prevWidth > actWidth * prevHeight)
		{
			orig = Bitmap.createBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 0, (actHeight - actWidth * prevHeight / prevWidth) / 2, actWidth, actWidth * prevHeight / prevWidth);
		}
		else if (mustCrop && actHeight * prevWidth < actWidth * prevHeight)
		{
			// The picture is relatively wider: full height is kept and the width,
			// actHeight*prevWidth/prevHeight, is centered horizontally.
			orig = Bitmap.createBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), (actWidth - actHeight * prevWidth / prevHeight) / 2, 0, actHeight * prevWidth / prevHeight, actHeight);
			// The crop is narrower than the picture, so the crop rectangles follow its width.
			initPictureSizes(orig.getWidth());
		}
		else
		{
			// No crop needed or ratios equal: the whole picture is used, and the rectangles from
			// getBestPictureSize still apply.
			orig = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
	}
	
	/**
	 * Writes the profile region to Profile Photo.jpg; a region narrower than 250 is stretched to
	 * 250 x 250, and a wider one is saved at its own size.
	 */
	private synchronized void
		savePP (byte[] data) throws jjil.core.Error, IOException
	{
		FileOutputStream outPP = new FileOutputStream(new File(imageFileFolder, "Profile Photo.jpg"));
		if (GP_PP_WIDTH < GP_PP_W)
		{
			RgbStretch ppStretch = new RgbStretch(GP_PP_W, GP_PP_H);
			
			ppStretch.push(RgbImageAndroid.toRgbImage(Bitmap.createBitmap(orig, GP_PP_STARTX, GP_PP_STARTY, GP_PP_WIDTH, GP_PP_HEIGHT)));
			RgbImageAndroid.toBitmap((RgbImage) ppStretch.getFront()).compress(Bitmap.CompressFormat.JPEG, 100, outPP);
		}
		else
		{
			Bitmap.createBitmap(orig, GP_PP_STARTX, GP_PP_STARTY, GP_PP_WIDTH, GP_PP_HEIGHT).compress(Bitmap.CompressFormat.JPEG, 100, outPP);
		}
		outPP.flush();
		outPP.close();
	}
	
	/**
	 * Writes the cover region to Cover Photo.jpg, stretched or shrunk so the output is always 940
	 * x 180, then stamps the watermark.
	 */
	private synchronized void
		saveCP (byte[] data) throws IOException, jjil.core.Error
	{
		FileOutputStream outCP = new FileOutputStream(new File(imageFileFolder, "Cover Photo.jpg"));
		Bitmap bmp;
		if (GP_CP_WIDTH < GP_CP_W)
		{
			RgbStretch cpStretch = new RgbStretch(GP_CP_W, GP_CP_H);
			cpStretch.push(RgbImageAndroid.toRgbImage(Bitmap.createBitmap(orig, GP_CP_STARTX, GP_CP_STARTY, GP_CP_WIDTH, GP_CP_HEIGHT)));
			// Canvas can draw only on a mutable bitmap, hence the conversion.
			bmp = convertToMutable(RgbImageAndroid.toBitmap((RgbImage) cpStretch.getFront()));
		}
		else
		{
			RgbShrink cpShrink = new RgbShrink(GP_CP_W, GP_CP_H);
			cpShrink.push(RgbImageAndroid.toRgbImage(Bitmap.createBitmap(orig, GP_CP_STARTX, GP_CP_STARTY, GP_CP_WIDTH, GP_CP_HEIGHT)));
			bmp = convertToMutable(RgbImageAndroid.toBitmap((RgbImage) cpShrink.getFront()));
		}
		
		Canvas cnvs = new Canvas(bmp);
		
		// Drawn at x 30 on a baseline at y 170, 10 pixels above the bottom of the 180-pixel-high
		// image, in the light gray 12-pixel paint from onCreate.
		cnvs.drawText(getResources().getString(R.string.watermark), 30, 170, pnt);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, outCP);
		bmp.recycle();
		outCP.flush();
		outCP.close();
	}
	
	public boolean
		onKeyDown (int keyCode, KeyEvent event)
	{
		// The menu key presses the shoot button, so it starts a capture only while the button's
		// listener is attached.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			buttonShoot.performClick();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	SurfaceHolder.Callback	surfaceCallback	= new SurfaceHolder.Callback () {
												public void
													surfaceCreated (SurfaceHolder holder)
												{
													try
													{
														// A failure is only logged and shown as a toast; the
														// activity keeps running.
														camera.setPreviewDisplay(previewHolder);
													}
													catch (Throwable t)
													{
														Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
														Toast.makeText(GPShooter.this, t.getMessage(), Toast.LENGTH_SHORT).show();
													}
												}
												
												public void
													surfaceChanged (SurfaceHolder holder, int format, int width, int height)
												{
													// Sizes are chosen for the surface's actual
													// dimensions. Each optional mode is set to auto only
													// when its supported list is non-null and holds auto.
													Camera.Parameters parameters = camera.getParameters();
													// Both sizes are recomputed on every surface change,
													// refreshing the shared size fields the crop steps
													// read.
													Camera.Size size = getBestPreviewSize(width, height, parameters);
													Camera.Size picSize = getBestPictureSize(width, height, parameters);
													if (parameters.getSupportedFlashModes() != null)
													{
														if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
															parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
													}
													
													// JPEG is used at full quality when offered, as the
													// picture is decoded as a compressed image. RGB_565
													// is set only when JPEG is not offered.
													if (parameters.getSupportedPictureFormats() != null && parameters.getSupportedPictureFormats().contains(ImageFormat.RGB_565) && !parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG))
													{
														parameters.setPictureFormat(ImageFormat.RGB_565);
													}
													else if (parameters.getSupportedPictureFormats() != null && parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG))
													{
														parameters.setPictureFormat(ImageFormat.JPEG);
														parameters.setJpegQuality(100);
														
													}
													
													if (size != null)
													{
														parameters.setPreviewSize(size.width, size.height);
													}
													if (picSize != null)
													{
														parameters.setPictureSize(picSize.width, picSize.height);
													}
													if (parameters.getSupportedFocusModes() != null)
													{
														if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
															parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
													}
													if (parameters.getSupportedWhiteBalance() != null)
													{
														if (parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO))
															parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
													}
													if (parameters.getSupportedSceneModes() != null)
													{
														if (parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO))
															parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
													}
													// If the camera rejects these settings, the camera
													// is released and the activity closes.
													try
													{
														camera.setParameters(parameters);
														camera.startPreview();
														inPreview = true;
													}
													catch (Exception ex)
													{
														if (camera != null)
														{
															if (inPreview)
															{
																camera.stopPreview();
															}
															
															inPreview = false;
															camera.release();
															camera = null;
														}
														finish();
													}
												}
												
												// Left empty; the camera is released in onPause
												// instead.
												public void
													surfaceDestroyed (SurfaceHolder holder)
												{
													
												}
											};
	
	@Override
	public void
		onPause ()
	{
		// Releasing here frees the camera for other apps; onResume opens it again.
		if (camera != null)
		{
			if (inPreview)
			{
				camera.stopPreview();
			}
			inPreview = false;
			camera.release();
			camera = null;
			
		}
		// Dismissed so the dialog does not outlive the paused activity.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void
		onDestroy ()
	{
		// Requests a garbage collection before teardown, as this screen holds large bitmaps.
		System.gc();
		super.onDestroy();
	}
}
