/*
 * Lets the user compose a post in one of two modes chosen by the MODE intent extra and hand it off
 * for delivery. onCreate configures the screen for the mode, including the text length cap and the
 * live character counter. In FACEBOOK_MODE an optional photo can be taken with the camera or
 * picked from the gallery; onActivityResult loads it, rotates it from its EXIF orientation and
 * passes it to resizeImage before it is kept in the photo field. On OK, FACEBOOK_MODE writes a
 * MIME message addressed to the mailbot into the outgoing mail queue directory, while TWITTER_MODE
 * sends a control message through Util. The photo and the mode survive activity recreation through
 * the saved instance state.
 */
package com.zalvania.xgate.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SocialMediaEntryActivity extends XGateActivity {

	public static final int FACEBOOK_MODE = 1;
	public static final int TWITTER_MODE = 2;

	/**
	 * Stays 0 until onCreate reads the intent; the OK handler and the layout setup both branch on
	 * it.
	 */
	private int mode = 0;

	private ImageView socmed_photo = null;
	/**
	 * Set from the mode and used both by the input filter and by the counter text; a MODE value
	 * other than the two constants leaves it at 0, so the filter accepts no characters.
	 */
	private int max_length = 0;
	private TextView counttext = null;
	private EditText usertext = null;

	/**
	 * Holds the rotated, resized and recompressed bitmap; null means no photo is attached, which
	 * both the OK handler and onResume check.
	 */
	private Bitmap photo = null;

	/**
	 * The two request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int ACTIVITY_SELECT_IMAGE = 1889;
	private AlertDialog dialog = null;
	/**
	 * Written by onActivityResult from EXIF data and only logged by resizeImage.
	 */
	private int orientation=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_media_entry);

		// get mode intent parameter for what we are to do
		mode = getIntent().getIntExtra("MODE", FACEBOOK_MODE);

		ImageView socmed_icon = (ImageView) this.findViewById(R.id.socmed_icon);
		TextView socmed_text = (TextView) this.findViewById(R.id.socmed_text);
		Button photo_button = (Button) this.findViewById(R.id.photo_button);
		Log.d("@@@", "photo_button=" + photo_button);

		usertext = (EditText) this.findViewById(R.id.usertext);

		socmed_photo = (ImageView) this.findViewById(R.id.socmed_photo);

		counttext = (TextView) this.findViewById(R.id.counttext);

		if (mode == FACEBOOK_MODE) {
			socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.fb));
			socmed_text.setText("Type or paste your status into the space below");
			max_length = 5000;
			setTitle("Facebook");

			photo_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("@@@", "CREATE DIALOG");
					dialog = new AlertDialog.Builder(SocialMediaEntryActivity.this)
							.setTitle("Attach Photo")
							.setSingleChoiceItems(new String[] { "Camera", "Gallery" }, -1, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int i) {

									// Index 0 is "Camera" and any other index is "Gallery",
									// matching the order of the item array.
									if(i == 0){
										// Camera option
										Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera writes the full image to this file instead of
										// returning a thumbnail, and the CAMERA_REQUEST branch
										// reads it back through the same getTempFile path.
										cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(SocialMediaEntryActivity.this)));
										startActivityForResult(cameraIntent, CAMERA_REQUEST); 									
									}else {
										// Gallery Option
										Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(galleryIntent, ACTIVITY_SELECT_IMAGE);
									}
								}

							})
							.create();
					dialog.show();
				}
			});
		} else if (mode == TWITTER_MODE) {
			socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
			socmed_text.setText("Type or paste text to tweet into space below");
			photo_button.setVisibility(View.GONE);
			socmed_photo.setVisibility(View.GONE);
			max_length = 140;
			setTitle("Twitter");
		}

		// The length filter truncates typed or pasted text at max_length, so the counter can never
		// exceed its limit.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(max_length);
		usertext.setFilters(FilterArray);

		counttext.setText("0/" + max_length);

		usertext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit, for example "12/140" in TWITTER_MODE after twelve
				// characters.
				counttext.setText(usertext.getText().toString().length() + "/" + max_length);
			}
		});

		Button socmed_cancel_button = (Button) this.findViewById(R.id.socmed_cancel_button);
		socmed_cancel_button.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});

		// OK clicked
		Button socmed_ok_button = (Button) this.findViewById(R.id.socmed_ok_button);
		socmed_ok_button.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				// Empty text only shows a toast and keeps the screen open.
				if (usertext.getText().toString().length() == 0) {
					Toast.makeText(SocialMediaEntryActivity.this, "Please enter some text to send.", Toast.LENGTH_SHORT).show();
				} else {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

					if (mode == FACEBOOK_MODE) {

						// build one email to the mailbot:
						// a text attachment with the login and the caption,
						// plus the photo as image.jpg if one is attached

						File authenticationTempFile = null;

						try {

                            UserAccount userAccount = new UserAccount();

                            // Get system properties
							Properties props = System.getProperties();

							// Get a mail session
							Session session = Session.getInstance(props, null);

							// Define a mime message
							MimeMessage message = new MimeMessage(session);

							// Set the from address
							String from_address = userAccount.getUsername() + "@" + userAccount.getDomain();
							message.setFrom(new InternetAddress(from_address));

							// Set the to address
							message.addRecipient(Message.RecipientType.TO, new InternetAddress("mailbot@" + XGateApplication.APP_DOMAIN));

							// Set the subject
							message.setSubject("Facebook");

							// multipart message
							Multipart multipart = new MimeMultipart();

							// The text part and the photo are staged as temporary files in the app
							// cache directory.
							File outputDir = getCacheDir();

							String u = "Email: " + prefs.getString("fb_email", "");
							String p = "Key: " + prefs.getString("fb_password", "");
							String c = "Caption: " + usertext.getText().toString();

							// The login values and the caption go into one plain text file whose
							// three lines start with Email, Key and Caption.
							authenticationTempFile = File.createTempFile("prefixfbaut", ".txt", outputDir);
							FileWriter writer = new FileWriter(authenticationTempFile);
							writer.append(u + System.getProperty("line.separator") + p + System.getProperty("line.separator") + c);
							writer.flush();
							writer.close();

							// create and fill the first message part
							MimeBodyPart mbp1 = new MimeBodyPart();

							mbp1.setDisposition("inline");

							mbp1.addHeader("Content-Type", "text/plain");
							mbp1.addHeader("Content-Transfer-Encoding", "8bit");
							// The part reads this file when the message is written, so the
							// deletion in the finally block must stay after writeTo.
							mbp1.attachFile(authenticationTempFile);

							// add the part to the Multipart
							multipart.addBodyPart(mbp1);

							// Without a photo the message carries only the text part.
							if (photo != null) {

								// send image as attachment

								File f = File.createTempFile("prefixing", "extension", outputDir);
								f.deleteOnExit();

								FileOutputStream fos;
								fos = new FileOutputStream(f);

								// The already recompressed bitmap is encoded again here at quality
								// 90 and attached under the fixed name image.jpg.
								photo.compress(CompressFormat.JPEG, 90, fos);
								fos.close();
								MimeBodyPart messageBodyPart = new MimeBodyPart();
								DataSource source = new FileDataSource(f);
								messageBodyPart.setDataHandler(new DataHandler(source));
								messageBodyPart.setFileName("image.jpg");

								multipart.addBodyPart(messageBodyPart);
							}

							// add the Multipart to the message
							message.setContent(multipart);

							// queue it up in the outgoing mail queue dir
							String output_filename = Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml";

							// The account's outbound limit is an index into Config.SIZE_LIMITS
							// whose string entry is read as kilobytes.
							int limit_outbound_as_int = Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]);
                            Log.d("@@@", "userAccount.getLimitOutbound=" + limit_outbound_as_int);
                            Log.d("@@@", "2 userAccount.getLimitOutbound=" + (limit_outbound_as_int * 1024));
							// Open an output stream
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(output_filename));

							// Output message
							message.writeTo(bos);

							bos.close();

							// move the queue file to the big mail dir if it is bigger than the size limit

							File queue_file = new File(output_filename);

							// With a limit entry of "500" the threshold is 512000 bytes, so a
							// 600000 byte queue file is renamed into the big mail directory under
							// a new UUID name.
							if (queue_file.length() > (limit_outbound_as_int * 1024)) {
								File destination_file = new File(Config.BIGMAIL_OUT_DIR + UUID.randomUUID().toString() + ".eml");
								queue_file.renameTo(destination_file);
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.e("XGate", "" + e.getMessage());
							// keep the screen and its text, so the post is not lost
							Toast.makeText(SocialMediaEntryActivity.this, "Sorry, the post could not be queued", Toast.LENGTH_LONG).show();
							// Returning skips finish(), so the typed text stays on screen, while
							// the finally block still deletes the text file.
							return;
						} finally {
							if (authenticationTempFile != null) {
								authenticationTempFile.delete();
							}
						}

					} else if (mode == TWITTER_MODE) {

						// getString defaults to null and %s formats a null as the text "null", so
						// missing tokens still produce a message.
						String statusUpdate = String.format("token: %s\nsecret: %s\npost:\n%s\n",
								prefs.getString("twitter_oauth_token", null), prefs.getString("twitter_oauth_token_secret", null),
								usertext.getText().toString());
						Util.sendControlMessage("Twitter", statusUpdate);

					}

					// Reached after a successful FACEBOOK_MODE queue write or after the
					// TWITTER_MODE send.
					finish();
				}
			}
		});
	}

	/**
	 * Both the camera intent and the camera result must resolve to the same file, so the name is
	 * fixed rather than random.
	 */
	private File getTempFile(Context context){
		// returns image.tmp in a folder named after the package on external storage
		final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
		// mkdir creates only this one folder; its result is not checked.
		if(!path.exists()){
			path.mkdir();
		}
		return new File(path, "image.tmp");
	}


	@Override
	protected void onResume(){
		super.onResume();

		// Closes the Camera/Gallery chooser, which stays open after the picked activity returns.
		if(dialog!=null)
			dialog.dismiss();

		Log.d("@@@", "ON RESUME photo-->"+photo);

		// Shows a photo restored from the saved state, since onRestoreInstanceState runs before
		// onResume after recreation.
		if (photo!=null)
			socmed_photo.setImageBitmap(photo);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		if( requestCode == CAMERA_REQUEST ) {

			if (resultCode == Activity.RESULT_OK) {
				try {


					File f = getTempFile(SocialMediaEntryActivity.this);

					// The orientation is read from the file before decoding because the decoded
					// bitmap has no EXIF data.
					ExifInterface exif = new ExifInterface( f.getAbsolutePath());
					orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(f));

					int rotate = 0;
					// Orientations other than the three rotations, including ORIENTATION_NORMAL,
					// leave rotate at 0.
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
					}

					android.graphics.Matrix matrix = new android.graphics.Matrix();
					matrix.setRotate(rotate);
					// Rotates the pixels so the stored photo is upright, as EXIF orientation is
					// lost once the bitmap is re-encoded.
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);

					// A non-numeric image_pixels preference throws inside resizeImage and lands in
					// the catch below.
					resizeImage();

					socmed_photo.setImageBitmap(photo);

				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
				}
			}

		}else if(requestCode == ACTIVITY_SELECT_IMAGE){
			if (resultCode == Activity.RESULT_OK) {
				try{
					// The gallery returns a content URI, which is turned into a file path through
					// the DATA column so ExifInterface and decodeFile can open it.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// A null cursor or an empty result makes a later call throw, which the catch
					// turns into the error toast.
					Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();


					ExifInterface exif = new ExifInterface(filePath);
					orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					int rotate = 0;
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
					}

					// Unlike the camera branch, the orientation is read before the bitmap is
					// decoded, from the same file path.
					photo = BitmapFactory.decodeFile(filePath);

					android.graphics.Matrix matrix = new android.graphics.Matrix();
					matrix.setRotate(rotate);
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);

					resizeImage();


					socmed_photo.setImageBitmap(photo);

				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
				}

			}
		}


	}


	/**
	 * Works on the photo field in place: an optional width scaling followed by a lossy
	 * recompression round trip.
	 */
	private void resizeImage() {

		Log.d("@@@", "GOT ORIG PHOTO WIDTH -->" + photo.getWidth());
		Log.d("@@@", "GOT PHOTO HEIGHT -->" + photo.getHeight());
		Log.d("@@@", "GOT PHOTO ORIENTATION -->" + orientation);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		
		// Resampling is on unless the user turned it off.
		if( prefs.getBoolean("resample_images", true) ){

			// get required image size from preferences
			String image_pixels_as_string = prefs.getString("image_pixels", "150");
			int image_pixels_as_int = Integer.parseInt(image_pixels_as_string);

			// scale to the configured width and keep the aspect ratio for the height

			float ratio_factor = (float) image_pixels_as_int / (float) photo.getWidth();
			Log.d("@@@", "scaleFactor -->" + ratio_factor);
			photo = Util.getResizedBitmap(photo, (int) ((float) photo.getHeight() * ratio_factor), image_pixels_as_int);
			Log.d("@@@", "1 NEW SIZE w=" + ((float) photo.getHeight() * ratio_factor) + " h=" + image_pixels_as_int);
			Log.d("@@@", "GOT NEW PHOTO WIDTH -->" + photo.getWidth());

		}

		// compress

		try{

			// recompress image at quality specified by user
			int image_compressed = prefs.getInt("image_quality", 60);

			// Created in the default temporary directory, not the app cache used by the OK
			// handler.
			File imagefile = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
			FileOutputStream fOut = new FileOutputStream(imagefile);

			// Encoding and decoding again means the held bitmap already shows the quality loss of
			// the chosen setting, 60 by default.
			photo.compress(CompressFormat.JPEG, image_compressed, fOut);

			fOut.flush();
			fOut.close();
			photo = BitmapFactory.decodeFile(imagefile.getPath());

			imagefile.delete();
		}catch(Exception e){
			e.printStackTrace();
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The bitmap itself is stored as a Parcelable, so it survives recreation without the
		// temporary files.
		if (photo != null)
			outState.putParcelable("photo", photo);
		outState.putInt("mode", mode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getParcelable returns null when no photo was saved, which restores the no-photo state.
		photo = savedInstanceState.getParcelable("photo");
		mode = savedInstanceState.getInt("mode");
	}



}
