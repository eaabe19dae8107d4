/*
 * Lets the user pick a CV document and uploads it; on success it records the document as the
 * user's CV and finishes with RESULT_OK. The upload button opens a system chooser.
 * onActivityResult turns the chosen Uri into a local File, copying content Uris into app storage
 * first, and hands it to AddUserCVTask. The task uploads on a background thread. Back on the UI
 * thread, it stores the returned file id, name and MIME type in the "Preferences" shared
 * preferences and copies the file to a fixed cache location. Back or Cancel closes the activity
 * without RESULT_OK.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MissingCVActivity extends ACustomActivity {
	
	Button headerCancel = null;
	TextView headerTitle = null;
	
	ScrollView scrollView = null;
	
	TextView help = null;
	Button upload = null;
	
	/**
	 * Request code for callers started through startActivityForResultFromMenu; they get RESULT_OK
	 * only after an upload that returns a file id.
	 */
	public static final int REQUEST_FROM_MENU = 200;
	public static void startActivityForResultFromMenu(final Activity activity) {
	    Intent intent = new Intent(activity, MissingCVActivity.class);
	    activity.startActivityForResult(intent, REQUEST_FROM_MENU);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before the content view is set, so this call comes
		// before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.missing_cv);
		
		headerCancel = (Button) findViewById(R.id.cancel);
		headerCancel.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		headerCancel.setPaintFlags(headerCancel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		headerCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		headerTitle = (TextView) findViewById(R.id.title);
		headerTitle.setTypeface(Utils.getFont(this, "MavenPro-Regular.ttf"));
		headerTitle.setPaintFlags(headerTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		headerTitle.setText("Ajouter un CV");
		
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		help = (TextView) findViewById(R.id.help);
		help.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		help.setPaintFlags(help.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		upload = (Button) findViewById(R.id.upload);
		upload.setTypeface(Utils.getFont(this, "HelveticaNeueLTStd-Roman.otf"));
		upload.setPaintFlags(upload.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent getContentIntent = FileUtils.createGetContentIntent();
				Intent intent = Intent.createChooser(getContentIntent, getResources().getString(R.string.missing_cv_choose_file));
				// The chooser's reply comes back to onActivityResult under REQUEST_CHOOSER.
				startActivityForResult(intent, REQUEST_CHOOSER);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			
			case REQUEST_CHOOSER:
				if (resultCode == RESULT_OK) {
					// A Uri with the content scheme is copied into app storage first; any other
					// scheme is resolved to a filesystem path in the else branch.
					Uri uri = data.getData();
					if (uri.getScheme().equals("content")) {
						
						try {
							String name = null;
							// The display name is read from the first row; a null or empty cursor
							// leaves name null, and then nothing is copied or uploaded.
							Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					    	if (cursor != null && cursor.getCount() != 0) {
					    		int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					    		cursor.moveToFirst();
					    		name = cursor.getString(nameIndex);
					    	}
					    	if (cursor != null) cursor.close();
					    	// Keeps only the last path segment, so "docs/cv.pdf" becomes "cv.pdf".
					    	// Together with the rejection of empty, "." and "..", this makes the
					    	// copy a direct child of the upload directory.
					    	if (name != null) name = new File(name).getName();
						    
						    if (name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")) {
						    	InputStream inputStream = getContentResolver().openInputStream(uri);
						    	if (inputStream != null) {
						    		
						    		File cachedFile = new File(getBaseContext().getFilesDir(), "upload");
									File file = new File(cachedFile, name);
									// mkdirs on the file's own path also creates an empty
									// directory with the file's name, and the delete removes it so
									// FileOutputStream can create the file. An older file with the
									// same name is deleted the same way.
									file.mkdirs();
									if (file.exists()) file.delete();
									
									OutputStream outputStream = new FileOutputStream(file);
									
									byte[] buffer = new byte[1024];
									int length = 0;
									
									while ((length = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, length);
									outputStream.close();
									inputStream.close();
									
									// The upload is started with the copy, which keeps the
									// document's display name, so the name stored after success is
									// that name.
									new AddUserCVTask(file).execute();
						    	}
						    }
						} catch (Exception exception) {
							Crashlytics.logException(exception);
							exception.printStackTrace();
						}
					} else {
						// Only a path that FileUtils reports as local is uploaded; otherwise the
						// pick is dropped without any message.
						String path = FileUtils.getPath(this, uri);
						if (path != null && FileUtils.isLocal(path)) {
							File file = new File(path);
							new AddUserCVTask(file).execute();
						}
					}
				}
			break;
		}
	}
	
	/**
	 * Uploads one file. On success, it reads the same file again to copy it into the CV cache.
	 */
	private class AddUserCVTask extends AsyncTask<String, Integer, ResponseDescription> {

		File file = null;
		
		public AddUserCVTask(final File file) {
			super();
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			// Matched by hideLoadingDialog at the start of onPostExecute, which runs whatever the
			// upload outcome.
			showLoadingDialog();
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription response = null;
			try {
				RequestHandler httpHandler = new RequestHandler();
				// Any failure is logged and yields null, which onPostExecute reports with the
				// error toast.
				response = httpHandler.upload(MissingCVActivity.this, file);
			} catch (Exception exception) {

				Crashlytics.logException(exception);
				exception.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			hideLoadingDialog();
			
			try {
				if (response != null && !response.error) {
					
					// If the response data has no "fid", nothing is saved, no message is shown and
					// the activity stays open.
					String fid = response.data.optString("fid", null);
					if (fid != null) {
						SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("user_cv_id", response.data.optString("fid"));
						editor.putString("user_cv_name", file.getName());			
						
						String type = null;
						// Spaces are removed before the extension lookup; for example,
						// ".../upload/Mon CV.pdf" becomes ".../upload/MonCV.pdf", giving extension
						// "pdf" and type "application/pdf".
						String normalized = file.getAbsolutePath().replace(" ", "");
						String extension = MimeTypeMap.getFileExtensionFromUrl(normalized);
						if (extension == null || extension.length() == 0) {
							// ".docx" is tested before ".doc" because ".doc" is also found inside
							// any path containing ".docx".
							if (normalized.contains(".pdf")) {
								extension = "pdf";
							} else if (normalized.contains(".docx")) {
								extension = "docx";
							} else if (normalized.contains(".doc")) {
								extension = "doc";
							}
						}
						if (extension != null) {
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							type = mime.getMimeTypeFromExtension(extension);
						}
						// When no MIME type is found, type stays null and the key is stored with a
						// null value.
						editor.putString("user_cv_type", type);
						// commit writes the three keys synchronously, before the file copy below
						// starts.
						editor.commit();
						
						File cachedFile = new File(getBaseContext().getFilesDir(), "cv");
					    File cache = new File(cachedFile, "user_cv");
					    
					    cache.mkdirs();
					    // Same pattern as the upload copy: mkdirs also leaves an empty "user_cv"
					    // directory, which delete removes; a previously cached CV file is deleted
					    // here too.
					    if (cache.exists()) cache.delete();
					    
					    InputStream inputStream = new FileInputStream(file);
					    OutputStream outputStream = new FileOutputStream(cache);
					    
					    byte[] buffer = new byte[1024];
					    int length = 0;
					  
					    while ((length = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, length);
					    inputStream.close();
					    outputStream.close();
					    
						Toast.makeText(MissingCVActivity.this, R.string.missing_cv_confirmation, Toast.LENGTH_LONG).show();
						
						Intent returnIntent = new Intent();
						// This is the only place the activity returns RESULT_OK to its caller.
						setResult(Activity.RESULT_OK, returnIntent);
						MissingCVActivity.this.finish();
					}
				} else {
					// Shown for both a null response and an error response.
					Toast.makeText(MissingCVActivity.this, R.string.missing_cv_error, Toast.LENGTH_LONG).show();
				}
			} catch (Exception exception) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(exception);
				exception.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
	    // The Cancel button's plain finish() gives the same result, since an activity returns
	    // RESULT_CANCELED by default.
	    setResult(Activity.RESULT_CANCELED);
	    finish();
	}

	/**
	 * Private request code for the chooser, checked in onActivityResult; it is separate from
	 * REQUEST_FROM_MENU, which callers use to start this activity.
	 */
	private static final int REQUEST_CHOOSER = 1234;
}
