/*
 * Lets the user shrink a JPEG or PNG file with a seek bar and writes the result back to the same
 * path. onCreate reads the path and optional messages from the intent, checks that the file
 * exists, has a jpg or png ending and decodes, and then starts a first resize. Each release of the
 * seek bar runs ResizeImageTask, which scales the untouched original off the UI thread and then
 * shows the preview, resolution and compressed size while a progress dialog is up. OK overwrites
 * the file with the last preview and returns its path with RESULT_OK; Cancel only finishes.
 */
package com.obrovio.gui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizeImageActivity extends Activity {
	public final static String EXTRA_IMAGE_PATH = "imagePath";
	public final static String EXTRA_FILE_NOT_EXISTS_MESSAGE = "fileNotExistsMessage";
	public final static String EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE = "formatNotSupportedMessage";

	/**
	 * Added to the seek bar value so the scale never drops below 10 percent; progress 0 gives 10%
	 * and progress 90 gives 100%.
	 */
	final int MIN_PERCENTAGE = 10;

	SeekBar mResizeSeekBar;
	ImageView mImageToResize;
	TextView mResolutionTextValue;
	TextView mTxtImageNotSupported;
	TextView mSizeTextValue;
	Button mBtnOK;
	Button mBtnCancel;

	Bitmap mOriginalImage;
	/**
	 * Set by ResizeImageTask.onPostExecute and written to disk by saveImage.
	 */
	Bitmap mModifiedImage;

	boolean mImagePathExists = false;
	String mImagePath = "";
	String mFileNotExistsMessage = "File not exists.";
	String mFormatNotSupportedMessage = "Image format is not supported.";
	/**
	 * Chosen from the file ending; it stays null for unsupported or undecodable files, and that
	 * disables OK.
	 */
	Bitmap.CompressFormat mFormat;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.resize_image);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mImagePath = extras.getString(EXTRA_IMAGE_PATH, mImagePath);
			mFileNotExistsMessage = extras.getString(EXTRA_FILE_NOT_EXISTS_MESSAGE, mFileNotExistsMessage);
			mFormatNotSupportedMessage = extras.getString(EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE, mFormatNotSupportedMessage);
		}

		// Views must be bound before the checks below, which write to them.
		initializeControls();

		// Without the extra the path is empty, exists() is false, and the missing-file branch
		// runs.
		mImagePathExists = (new File(mImagePath)).exists();

		// The ending test ignores case and only looks at the last characters, so "photo.JPG" maps
		// to JPEG while "photo.jpeg" gets the unsupported message.
		if(mImagePathExists)
		{
			//Validar extension
			if(mImagePath.toLowerCase().endsWith("jpg"))
			{mFormat = Bitmap.CompressFormat.JPEG;}
			else if(mImagePath.toLowerCase().endsWith("png"))
			{mFormat = Bitmap.CompressFormat.PNG;}
			else
			{
				mTxtImageNotSupported.setText(mFormatNotSupportedMessage);
			}

			if(mFormat != null)
			{
				// decodeFile gives null when the content cannot be decoded, such as a renamed
				// non-image, so the format is cleared and the file is treated as unsupported.
				mOriginalImage = BitmapFactory.decodeFile(mImagePath);
				if(mOriginalImage == null)
				{
					mFormat = null;
					mTxtImageNotSupported.setText(mFormatNotSupportedMessage);
				}
			}

			if(mFormat != null)
			{
				// Progress 90 plus MIN_PERCENTAGE is 100%, so the first preview shows the full
				// size and its compressed byte count.
				changeBitmapSize(90);
			}
			else
			{
				mTxtImageNotSupported.setVisibility(View.VISIBLE);
				mImageToResize.setVisibility(View.GONE);
				mResizeSeekBar.setEnabled(false);
				mBtnOK.setEnabled(false);
			}
		}
		else
		{
			// Same hiding as the unsupported case, but with the missing-file message.
			mTxtImageNotSupported.setText(mFileNotExistsMessage);
			mTxtImageNotSupported.setVisibility(View.VISIBLE);
			mImageToResize.setVisibility(View.GONE);
			mResizeSeekBar.setEnabled(false);
		}

	}

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

	private void initializeControls() {
		mImageToResize = findViewById(R.id.imageToResize);
		mResizeSeekBar = findViewById(R.id.seekResizeBar);
		mResolutionTextValue = findViewById(R.id.resolutionTextValue);
		mTxtImageNotSupported = findViewById(R.id.txtImageNotSupported);
		mSizeTextValue = findViewById(R.id.sizeTextValue);
		mBtnOK = findViewById(R.id.buttonOk);
		mBtnCancel = findViewById(R.id.buttonCancel);

		// Both listeners are field initializers, which run at construction before onCreate, so
		// they are set here.
		mResizeSeekBar.setOnSeekBarChangeListener(mResizeSeekBarChanged);
		mBtnOK.setOnClickListener(mOnClick);
		mBtnCancel.setOnClickListener(mOnClick);
	}

	SeekBar.OnSeekBarChangeListener mResizeSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Resizes only when the finger lifts, not on every progress change, so one task runs
			// per drag.
			changeBitmapSize(seekBar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};


	private void changeBitmapSize(int percentage)
	{		
		// The dialog opens here and is dismissed at the end of onPostExecute.
		showDialog();
		new ResizeImageTask().execute(percentage);
	}

	private Bitmap getBitmapResized(int width, int height)
	{
		// Always scales from the original, without filtering, so repeated resizes do not compound
		// quality loss.
		return Bitmap.createScaledBitmap(mOriginalImage, width, height, false);
	}

	private void updateResolution(int width, int height)
	{
		mResolutionTextValue.setText(String.valueOf(width) + "x" + String.valueOf(height));
	}

	/**
	 * Compresses at quality 100 in the chosen format, the same settings saveImage uses, then
	 * divides by 1024 per unit: 2,500,000 bytes exceeds 1024² and shows "2.384 MB", while 500
	 * bytes shows "500.000 B".
	 */
	private void updateSize(Bitmap bmp)
	{		
		float size = 0;
		String format = "";
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(mFormat, 100, stream);
		byte[] byteArray = stream.toByteArray();

		size = byteArray.length;
		if(byteArray.length > 1024)
		{
			size = (float)size / 1024f;
			if(byteArray.length > Math.pow(1024f, 2))
			{
				size = (float)size / 1024f;
				format = "MB";
			}
			else
			{
				format = "KB";
			}
		}
		else
		{
			format = "B";
		}

		mSizeTextValue.setText(String.format("%.3f %s", size, format));
	}

	private void saveImage() throws IOException
	{		
		File f = new File(mImagePath);
		if(!f.exists())
		{
			f.createNewFile();
		}
		// Overwrites the original file in place with the previewed bitmap.
		FileOutputStream stream = new FileOutputStream(mImagePath);
		mModifiedImage.compress(mFormat, 100, stream);
		stream.flush();
		stream.close();
	}

	View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// If writing fails, a toast appears, the activity stays open and no result is set.
			if(id==R.id.buttonOk)
			{
				try {
					saveImage();
					Intent intent = new Intent();
					intent.putExtra(EXTRA_IMAGE_PATH, mImagePath);
					setResult(RESULT_OK, intent);
					finish();
				} 
				catch (IOException e) 
				{
					Toast.makeText(getApplicationContext(), "Failure occurred when saving the image. ", Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.buttonCancel)
			{finish();}
		}
	};


	private void showDialog()
	{
		// Title and message travel in the Bundle to onCreateDialog, where id 1 is the only id that
		// builds a dialog.
		Bundle data = new Bundle();		
		data.putString("title", "Cargando");
		data.putString("message", "Calculando tama\u00f1o");
		showDialog(1, data);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle data) {
		switch(id)
		{
		case 1:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setTitle(data.getString("title"));
			dialog.setMessage(data.getString("message"));
			return dialog;
		default:
			return null;
		}
	}


	class ResizeImageTask extends AsyncTask<Integer, Void, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(Integer... params) 
		{
			// Example: a 4000x3000 image at progress 40 scales by 50%, so 4000/100*50 = 2000 and
			// 3000/100*50 = 1500; the int cast truncates any fraction.
			int percentage = params[0] + MIN_PERCENTAGE;
			float p = 100f;
			float w = ((float) mOriginalImage.getWidth()) / p;
			float h = ((float) mOriginalImage.getHeight()) / p;
			float wP = w * ((float)percentage);
			float hP = h * ((float)percentage);			
			return getBitmapResized((int)wP, (int)hP);
		}

		@Override
		protected void onPostExecute(Bitmap result) 
		{
			// Stored so that OK saves exactly the bitmap being previewed.
			mModifiedImage = result;

			// t measures how long the preview, resolution and size updates take.
			long t = System.currentTimeMillis();		
			mImageToResize.setImageBitmap(mModifiedImage);
			updateResolution(result.getWidth(), result.getHeight());
			updateSize(result);
			t = System.currentTimeMillis() - t;
			// Keep the progress dialog visible for at least one second
			if(t < 1000)
			{
				try {
					Thread.sleep(1000 - t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Closes the dialog opened by showDialog in changeBitmapSize.
			dismissDialog(1);
		}		
	}
}
