/*
 * Shows the signed-in user's account details and lets them rename the account, copy their number,
 * open the upgrade, cell-number and password-reset screens, and replace their avatar. onCreate
 * wires the views and listeners and calls bindData. While the screen is resumed, a
 * "UserSettings.UPDATE" receiver rebinds the views, and a loader asks the inherited userSettings
 * to refresh. A new avatar goes from a permission check to a camera-or-gallery dialog, then to
 * onActivityResult, which uploads the image. mAvatarImage caches the shown drawable across
 * bindData, GetImageTask and the upload callback.
 */
package com.tornetor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.net.ApiResponse;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;
import com.tornetor.util.DrawingUtils;
import com.tornetor.util.FilePickerUtils;
import com.tornetor.util.Format;
import com.tornetor.util.LocalImageHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Activity for settings related strictly to the account.
 * 
 */
public class AccountSettingsActivity extends BaseLoggedInActivity {

	public static final String TAG = "AccountSettingsActivity";
	
	/**
	 * Request codes for startActivityForResult. onActivityResult treats every code other than
	 * TAKE_PICTURE as a gallery pick.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int SELECT_PICTURE = 1;
	/**
	 * Bundle key that keeps mCurrentPhotoPath across recreation, so the camera's output file can
	 * still be found when its result arrives.
	 */
	private static final String STATE_PHOTO_PATH = "AccountSettingsActivity.currentPhotoPath";

	private View mChangePasswordSection;
	private View mTorneTorNumberSection;
	private View mAccountNameSection;
	private View mAccountPlanSection;
	private View mCellNumberSection;
	private View mTopBackButton;
	private View mUpgradeButton;

	/**
	 * Cached avatar. Once it is non-null, bindData shows it instead of starting another download.
	 */
	private Drawable mAvatarImage;
	private TextView mTorneTorNumber;
	private TextView mAccountName;
	private TextView mUsername;
	private TextView mAccountPlan;
	private TextView mCellNumber;
	private ImageView mImage;
	/**
	 * File Uri the camera app writes to. takePicture sets it and onActivityResult reads it back
	 * for TAKE_PICTURE.
	 */
	private Uri mCurrentPhotoPath;


	public static void start(Context context) {
		context.startActivity(new Intent(context, AccountSettingsActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getParcelable(STATE_PHOTO_PATH);
		}

		setContentView(R.layout.activity_account_settings);

		mImage = (ImageView) findViewById(R.id.name_tag_image);
		
		mTopBackButton = findViewById(R.id.top_back_button);
		mUpgradeButton = findViewById(R.id.upgrade_button);

		mTorneTorNumberSection = findViewById(R.id.tornetor_number_section);
		mTorneTorNumber = (TextView) findViewById(R.id.tornetor_number);

		mAccountNameSection = findViewById(R.id.account_name_section);
		mAccountName = (TextView) findViewById(R.id.name);

		mUsername = (TextView) findViewById(R.id.username);

		mCellNumberSection = findViewById(R.id.cell_number_section);
		mCellNumber = (TextView) findViewById(R.id.cell_number);

		mAccountPlanSection = findViewById(R.id.account_plan_section);
		mAccountPlan = (TextView) findViewById(R.id.plan_type);

		mChangePasswordSection = findViewById(R.id.change_password_section);
		
		mUpgradeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UpgradeActivity.start(AccountSettingsActivity.this);
			}
		});

		// Long-pressing the section copies the number without feedback. The number TextView itself
		// gets its own long-click listener further down, which also shows a toast.
		mTorneTorNumberSection.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				ClipboardManager clipboard = (ClipboardManager)
						getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText("My TorneTor number", mTorneTorNumber.getText());
				clipboard.setPrimaryClip(clip);

				return true;
			}
		});

		mAccountNameSection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);

				LayoutInflater inflater = getLayoutInflater();
				// The view is inflated with no parent because the dialog attaches it when shown.
				@SuppressLint("InflateParams")
				View dialogView = inflater.inflate(R.layout.activity_settings_name, null);
				builder.setView(dialogView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// The field is read through mDialog, which holds the shown dialog by the
						// time OK can be pressed.
						EditText nameView = (EditText) mDialog.findViewById(R.id.name);

						String newName = nameView.getText().toString();

						// setName is called only when the text differs from the stored name.
						if (!newName.equals(userSettings.getName())) {
							userSettings.setName(newName);
						}

						dialog.dismiss();
					}
				});

				// show() creates the dialog's views, so the name field can only be prefilled after
				// it.
				mDialog = builder.show();

				EditText nameView = (EditText) mDialog.findViewById(R.id.name);

				nameView.setText(userSettings.getName());
			}
		});

		mAccountPlanSection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UpgradeActivity.start(AccountSettingsActivity.this);
			}
		});

		mChangePasswordSection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
		
		mCellNumberSection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeCellNumberActivity.start(AccountSettingsActivity.this);
			}
		});
		
		mTopBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickBack();
			}
		});
		
		mTorneTorNumber.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager)
						getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText("phone number", mTorneTorNumber.getText());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(AccountSettingsActivity.this, "Number Copied", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		mImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From API 23 storage access is requested at runtime. onRequestPermissionsResult
				// then calls getNewAvatar if the permission is granted, with an R.id value as the
				// request code.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.id.storage_permission_avatar_request);
				} else {
					getNewAvatar();
				}
			}
		});
		
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and removed in onPause, so updates rebind the views only while the
		// screen is in the foreground.
		Events.on(this, "UserSettings.UPDATE", new Events.Receiver() {

			@Override
			public void onReceive(JSONObject json) {
				bindData();
			}
		});

		// onComplete ignores the returned JSON. The views change only when bindData runs, for
		// example from the UPDATE receiver.
		runLoader(new BaseActivity.JsonLoader() {

			@Override
			public JSONObject run(Context context) {
				return userSettings.refresh();
			}

			@Override
			public void onComplete(Context context, JSONObject json) {
			}
		});
	}

	@Override
	protected void onPause() {
		Events.off(this, "UserSettings.UPDATE");

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Uri is saved even when it is null. onCreate restores it before any result can be
		// handled.
		outState.putParcelable(STATE_PHOTO_PATH, mCurrentPhotoPath);
	}

	/**
	 * Returns early when userSettings is null. Otherwise it fills the text fields and the avatar.
	 * With no cached drawable it starts GetImageTask, whose success calls bindData again and then
	 * takes the cached branch. A failed download leaves the cache null, so the next bindData tries
	 * again.
	 */
	public void bindData() {
		if (userSettings == null) {
			return;
		}

		mTorneTorNumber.setText(Format.phoneNumber(userProfile.getTorneTorNumber()));
		mAccountName.setText(userSettings.getName());
		mUsername.setText(userProfile.getUsername());
		mCellNumber.setText(Format.phoneNumber(userSettings.getPhoneNumber()));
		mAccountPlan.setText(userSettings.getPlanName());
		
		if (mAvatarImage != null){
			mImage.setImageDrawable(mAvatarImage);
		} else {
			new GetImageTask().execute(userSettings.getImage()); 
		}
	}

	private void getNewAvatar() {
		final CharSequence choices[] = new CharSequence[] {
				getString(R.string.settings_account_take_picture),
				getString(R.string.settings_account_choose_picture) };

		mDialog = new AlertDialog.Builder(AccountSettingsActivity.this,
				R.style.AlertDialogStyle)
				.setTitle(getString(R.string.settings_account_picture))
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the choices array: 0 takes a photo, 1 picks from the
						// gallery, and any other value just clears the dialog.
						if (which == 0) {
							takePicture();
						} else if (which == 1) {
							choosePicture();
						} else {
							clearDialog();
						}
					}
				}).show();

		styleDialog();
	}
	
	/**
	 * The chosen image returns to onActivityResult with SELECT_PICTURE, and its Uri is in
	 * data.getData().
	 */
	private void choosePicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	}

	/**
	 * Nothing happens unless the device has a camera and some app handles ACTION_IMAGE_CAPTURE.
	 * Each capture reuses the fixed file profile-picture.jpg in the public Pictures directory.
	 */
	private void takePicture() {
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& FilePickerUtils.isIntentAvailable(
				AccountSettingsActivity.this,
				MediaStore.ACTION_IMAGE_CAPTURE)) {
			try {
				File dir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File outputImage = new File(dir, "profile-picture" + ".jpg");
				if (!outputImage.exists()) {
					outputImage.createNewFile();
				}
				// Stored before launching the camera because the result intent is not read for the
				// output location.
				mCurrentPhotoPath = Uri.fromFile(outputImage);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoPath);
				startActivityForResult(intent, TAKE_PICTURE);
			} catch (IOException e) {
				Toast.makeText(
						AccountSettingsActivity.this,
						"Sorry there was a problem getting a picture, please try again",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			final LocalImageHandler imageHandler;
			// mCurrentPhotoPath is set by takePicture for this request and kept across recreation
			// in onSaveInstanceState. Any code other than TAKE_PICTURE is treated as a gallery pick.
			if (requestCode == TAKE_PICTURE) {
				imageHandler = new LocalImageHandler(application,
						mCurrentPhotoPath);
			} else {
				Uri selectedImageUri = data.getData();
				// A gallery result without a Uri shows a toast and uploads nothing.
				if (selectedImageUri == null) {
					Toast.makeText(this, R.string.invalid_image,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only gallery picks are shrunk. Camera photos go through LocalImageHandler
				// unshrunk.
				imageHandler = new LocalImageHandler(application,
						selectedImageUri).shrinkForThumbnail();
			}

			// Multipart upload with the part "image", a file name of the handler's name plus
			// ".jpg", and the handler's local file sent as image/jpeg.
			torneTorApiService.createAvatar(new TypedString("image"), new TypedString(
							imageHandler.getFileName() + ".jpg"), new TypedFile(
							"image/jpeg", new File(imageHandler.getPath())),
					new Callback() {

				@Override
				public void success(Object object, Response response) {
					// The avatar is rebuilt from the local file on success and cached, so later
					// bindData calls skip the download.
					mAvatarImage = Drawable.createFromPath(imageHandler.getPath());
					mImage.setImageDrawable(mAvatarImage);
				}

				@Override
				public void failure(RetrofitError error) {
					// Upload errors go to the inherited onApiError handler along with
					// userSettings.
					onApiError(new ApiResponse(error), true, userSettings);
				}
			});
		}
	}

	private void resetPassword() {
		// Opens the logged-out flow on its reset-password action, passing the current username.
		Intent intent = new Intent(this, LoggedOutFlowActivity.class);
		intent.setAction("LoggedOutFlowActivity.Resetpassword");
		intent.putExtra("ForgotPasswordScreen.Username", userProfile.getUsername());
		startActivity(intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes are ignored.
		if (requestCode == R.id.storage_permission_avatar_request) {
			// An interrupted request delivers empty results
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getNewAvatar();
			} else {
				Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Downloads the avatar on a background thread and hands it to the activity on the UI thread.
	 */
	public class GetImageTask extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... url) {
			try {
				// Only the first argument is used; bindData passes the single image URL from
				// userSettings.
				return DrawingUtils.getDrawableFromUrl(url[0], AccountSettingsActivity.this);
			} catch (IOException e) {
				// An IOException is logged and turned into a null result instead of propagating.
				logger.logW(TAG, e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// The result is stored even when null, but the views are rebound only when a drawable
			// was obtained.
			mAvatarImage = result;
			if (mAvatarImage != null){
				bindData();
			}
		}

	}
}
