/*
 * Manages a four-slot photo grid: slot 0 holds the avatar and slots 1–3 hold album photos, with
 * "addimg" marking an empty slot. setUserPhoto fills photoIds, the list the PhotoAdapter shows.
 * Tapping an empty slot, or long-pressing slot 0, starts the gallery or camera through the host's
 * PhotoChangedListener. The host returns the result to onActivityResult, which uploads the image
 * directly or sends it to a crop activity first. Upload and delete replies arrive in onResponse,
 * which edits photoIds, updates and saves the session user, and notifies the listener.
 */
package com.meta.chat.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adapter.PhotoAdapter;
import android.support.annotation.NonNull;
import app.dialog.ListDialog;
import app.model.JsonItem;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.storage.ImageLoader;
import app.util.ImageUtil;
import app.util.Logger;
import permission.PermissionCallback;
import permission.PermissionUtils;

import com.meta.chat.ViewPagerActivity;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileViewPhoto extends LinearLayout implements ResponseHandler.Callback2,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ModifyGridView photoGrid;
	public Context context;
	public UserProfile user;
	/**
	 * Shared with photoAdapter, so it is mutated in place. Each entry is a photo id or "addimg".
	 */
	public List<String> photoIds = new ArrayList<String>();
	public PhotoAdapter photoAdapter;
	public List<JsonItem> userPhotos;
	/**
	 * Holds the image being uploaded. While it is non-null, onItemClick refuses to start another
	 * upload.
	 */
	public Bitmap pendingBitmap;
	/**
	 * Public camera folder where new file names are created before the gallery or camera opens.
	 */
	private static final File cameraDir = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Needed before any pick, capture or crop, because those steps start activities through it.
	 */
	public PhotoChangedListener changeListener;
	/**
	 * Created in setUserPhoto; onResponse and cropImage use it, so setUserPhoto must run before
	 * them.
	 */
	public AccountStore session;
	public boolean busy;
	public File cropFile;
	/**
	 * Output file for a camera capture or crop. onActivityResult falls back to it when the result
	 * intent carries no URI.
	 */
	public File currentFile;
	/**
	 * Id of the photo being deleted; onResponse uses it to find the slot to free.
	 */
	public String pendingKey;

	@Override
	@SuppressLint("ShowToast")
	public void onResponse(int status, Object body, String type) {
		if (status == 1) {
			if (type.equals("upload")) {
				if (status == 1 || status > 10) {
					{
						// Changes go to the session's stored user, not the displayed user field,
						// and are saved back with saveUser.
						UserProfile user = session.getUser();
						try {
							// The uploaded bitmap's bytes are cached under the id the server
							// returned. If that fails, only the trace is printed and the slot
							// update still runs.
							session.saveImageBytes(
									ImageUtil.toByteArray(pendingBitmap),
									body.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// ids starting with "U" replace the avatar in the first slot
						if (!body.toString().startsWith("U")) {
							// An album id fills the first empty slot, e.g. [Ux, a1, addimg,
							// addimg] becomes [Ux, a1, new, addimg]. If no slot is empty, the id
							// is still added to the user's album.
							for (int i = 0; i < photoIds.size(); i++) {
								if (photoIds.get(i).equals("addimg")) {
									photoIds.remove(i);
									photoIds.add(i, body.toString());
									break;
								}
							}
							user.addAlum(body.toString());
						} else {
							// An avatar id replaces slot 0. The user's cached images and the
							// in-memory px=3 avatar entry are dropped so the new picture is
							// loaded.
							photoIds.remove(0);
							photoIds.add(0, body.toString());
							Logger.debug("uploadImg", "imgid=" + body.toString());
							MsApplication.getInstance().clearUserCache(
									"images", user.getUsername());
							ImageLoader.getInstance(context).removeFromMemory(
									"px=3&"
											+ UserProfile
													.buildUsernameUrl(session
															.getUsername()));
							// Flag 8 marks an uploaded avatar; the isProstate8 guard keeps later
							// uploads from adding 8 again.
							if (!user.isProstate8()) {
								user.putInt("prostate",
										user.getProstate()
												+ 8);
							}
						}
						if (changeListener != null)
							changeListener.onPhotoChanged(body.toString());

						photoAdapter.notifyDataSetChanged();
						session.saveUser(user);
					}
				} 
				pendingBitmap = null;
			} else if (type.equals("delFile")) {

				if (status == 1) {
					UserProfile user = session.getUser();
					// The deleted slot is removed and "addimg" is appended, so later photos shift
					// left and the list keeps its length. For example, deleting a1 from [U, a1,
					// a2, addimg] gives [U, a2, addimg, addimg].
					for (int i = 0; i < photoIds.size(); i++) {
						if (photoIds.get(i).equals(pendingKey)) {
							photoIds.remove(i);
							photoIds.add("addimg");
							photoAdapter.notifyDataSetChanged();
							session.deleteUserFile(pendingKey);
							user.removeAlum(pendingKey);
							session.saveUser(user);
							break;
						}
					}
					// Cleared whether or not a matching slot was found.
					pendingKey = null;
				} else {
					Toast.makeText(context, "删除失败!", Toast.LENGTH_SHORT).show();
					photoAdapter.notifyDataSetChanged();
				}
			}
		} else if (type.equals("upload")) {
			// A failed upload frees the empty slots again.
			pendingBitmap = null;
		}
	}

	/**
	 * Only one delete can be tracked at a time, because a second call overwrites pendingKey before
	 * the first reply arrives.
	 */
	private void removePhoto(String key) {
		pendingKey = key;
		ResponseHandler rh = new ResponseHandler(context, this,
				"delFile");
		rh.putHeader("key", key);
		ApiManager.getInstance().dispatch(rh);
	}

	/**
	 * PICK_PHOTO and TAKE_PHOTO results are uploaded directly. PICK_CROP and CAPTURE_CROP results
	 * go through cropImage and come back as CROP_RESULT.
	 */
	public static final int REQUEST_PICK_PHOTO = 100;
	public static final int REQUEST_TAKE_PHOTO = 101;
	public static final int REQUEST_PICK_CROP = 102;
	public static final int REQUEST_CAPTURE_CROP = 103;
	public static final int REQUEST_GRID_PICK = 104;
	public static final int REQUEST_CROP_RESULT = 105;

	/**
	 * A view has no startActivityForResult of its own, so the host starts the activity. The host
	 * is told each uploaded id through onPhotoChanged.
	 */
	public interface PhotoChangedListener {
		public void startActivityForResult(Intent intent, int requestCode);

		public void onPhotoChanged(String photoId);
	}

	public void onItemClick(AdapterView<?> adp, View v, final int position,
			long id) {
		// Slot 0 uses the crop request codes, so a new avatar is always cropped; other slots
		// upload uncropped.
		if (photoIds.get(position).equals("addimg")) {
			if (pendingBitmap != null) {
				Toast.makeText(context, "正在上传图，稍后再试", Toast.LENGTH_LONG).show();
				return;
			} else {
				new ListDialog(context).setItems(new String[] { "相册", "相机" }, new ListDialog.OnItemChosenListener() {
					@Override
					public void onItemChosen(int index, Object tag) {
						if (index == 0)
							startAlbumIntent(position == 0 ? REQUEST_PICK_CROP
									: REQUEST_PICK_PHOTO);
						else if (index == 1)
							startCamera(position == 0 ? REQUEST_CAPTURE_CROP
									: REQUEST_TAKE_PHOTO);
					}
				}).show();

			}
		} else {
			Intent intent = new Intent(context, ViewPagerActivity.class);
			// Builds e.g. "{'item':'a1'},{'item':'a2'}", skipping empty slots; index counts the
			// photos before the tapped one.
			String alums = "";
			int index = 0;
			for (int i = 0; i < photoIds.size(); i++) {
				String alum = photoIds.get(i);
				if (!alum.equals("addimg")) {
					if (alums.length() > 0)
						alums += ",";
					alums += "{'item':'" + alum + "'}";
					if (i < position)
						index++;
				}
			}
			// The viewer receives the photo list, the owner name with a "U" prefix, and the
			// starting position.
			intent.putExtra("alum", alums);
			intent.putExtra("user", "U" + user.getUsername());
			intent.putExtra("index", index);
			context.startActivity(intent);
		}
	}

	public boolean onItemLongClick(AdapterView<?> adp, final View v,
			final int position, long id) {
		// Long-pressing slot 0 always offers a new avatar, even when one exists. Filled album
		// slots offer deletion, and empty slots do nothing. Returning true consumes the press, so
		// no item click follows.
		if (position == 0) {
			new ListDialog(context).setItems(new String[] { "相册", "相机" }, new ListDialog.OnItemChosenListener() {
				@Override
				public void onItemChosen(int index, Object tag) {
					if (index == 0)
						startAlbumIntent(REQUEST_PICK_CROP);
					else if (index == 1)
						startCamera(REQUEST_CAPTURE_CROP);
				}
			}).show();
		} else if (!photoIds.get(position).equals("addimg")) {
			new ListDialog(context).setItems(new String[] { "删除照片" }, new ListDialog.OnItemChosenListener() {
				@Override
				public void onItemChosen(int index, Object tag) {
					if (index == 0) {
						removePhoto(photoIds.get(position));
					}
				}
			}).show();
		}
		return true;
	}

	/**
	 * Produces "IMG_", then the date and time to the second, then ".png". Two calls within the
	 * same second give the same name.
	 */
	private String getPhotoFileName() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		Date date = new Date(System.currentTimeMillis());
		return dateFormat.format(date) + ".png";
	}

	public void setPhotoChangedListener(PhotoChangedListener l) {
		this.changeListener = l;
	}

	/**
	 * photoIds is replaced before the adapter is built on it. Later code only clears and refills
	 * the list, so the adapter keeps the same reference.
	 */
	private void initGrid() {
		photoIds = new ArrayList<String>();
		photoGrid = (ModifyGridView) findViewById(R.id.gv_alum);
		photoAdapter = new PhotoAdapter(context, photoIds);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(this);
		photoGrid.setOnItemLongClickListener(this);
	}

	/**
	 * Prepares currentFile, but a gallery pick normally returns its own URI in the result intent,
	 * and onActivityResult uses that URI first.
	 */
	private void startAlbumIntent(int requestCode) {
		cameraDir.mkdirs();
		currentFile = new File(cameraDir, getPhotoFileName());
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		this.changeListener.startActivityForResult(intent, requestCode);
	}

	private void startCamera(int requestCode) {
		if (checkCameraPermission()) {
			cameraDir.mkdirs();
			currentFile = new File(cameraDir, getPhotoFileName());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri uri = FileProvider.getUriForFile(context, "com.ralsanix.app.fileprovider", currentFile);
    			intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
			}else{
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(currentFile));
			}

			changeListener.startActivityForResult(intent,
					requestCode);
		}
	}

	/**
	 * Returns false while the permission request is pending. The grant and deny callbacks only
	 * show toasts.
	 */
	private boolean checkCameraPermission() {
		if (PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
			return true;
		} else {
			PermissionUtils.PermissionRequest request = new PermissionUtils.PermissionRequest("注意:",
					"拍照需要拍摄权限",
					"不拍了", "打开权限");

			PermissionUtils.requestPermissions(context, new PermissionCallback() {
				@Override
				public void onGranted(@NonNull String[] permissions) {
					Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onDenied(@NonNull String[] permissions) {
					Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
				}
			},new String[] {Manifest.permission.CAMERA},true,request);
			return false;
		}
	}

	/**
	 * Non-OK results are ignored, and any exception is printed and swallowed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = null;
				if (null != data) {
					imageUri = data.getData();
					Logger.debug("onActivityResult", "null != data uri =" + imageUri);
				}
				// Camera captures with EXTRA_OUTPUT usually return no data URI, so the URI is
				// built from currentFile.
				if (null == imageUri) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						imageUri = FileProvider.getUriForFile(context,"com.ralsanix.app.fileprovider",currentFile);
					}else{
						imageUri = Uri.fromFile(currentFile);
					}
					Logger.debug("onActivityResult", "data uri == null currentFile uri=" + imageUri);
				}
				switch (requestCode) {
				case REQUEST_PICK_PHOTO:
				case REQUEST_TAKE_PHOTO:
					// pendingBitmap is set even when decoding returns null, which leaves empty
					// slots tappable. Uncropped images upload with type 13, crop results with type
					// 11.
					Bitmap selected = ImageUtil.decodeUri(imageUri, context);
					this.pendingBitmap = selected;
					if (selected != null) {
						uploadImage(13, ImageUtil.toInputStream(selected));
					}else {
						Logger.debug("onActivityResult", "currentUpload == null");
					}
					break;
				case REQUEST_PICK_CROP:
				case REQUEST_CAPTURE_CROP:
					cropImage(imageUri, REQUEST_CROP_RESULT);
					break;
				case REQUEST_CROP_RESULT:
					Bitmap cropped = ImageUtil.decodeUri(imageUri, context);
					this.pendingBitmap = cropped;
					if (cropped != null) {
						uploadImage(11, ImageUtil.toInputStream(cropped));
					}else {
						Logger.debug("onActivityResult", "currentUpload == null");
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks a crop activity for a 1:1, 500×500 JPEG written to a new file in the user's directory.
	 * return-data is false, so the result arrives through that file and not inside the intent.
	 */
	private void cropImage(Uri imageUri, int resultCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		this.currentFile = new File(session.getUserDir(), getPhotoFileName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//兼容Android7.0 使用共享文件的形式
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
		}
		intent.setDataAndType(imageUri, "image/*");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentFile));

		intent.putExtra("return-data", false);

		changeListener.startActivityForResult(intent, resultCode);

	}

	/**
	 * The "upload" tag routes the reply to onResponse's upload branch. The type header carries the
	 * number chosen in onActivityResult.
	 */
	private void uploadImage(int type, InputStream is) {
		ResponseHandler rh = new ResponseHandler(context, this,
				"upload");
		rh.setInputStream(is);
		rh.putHeader("type", type);
		ApiManager.getInstance().dispatch(rh);
	}

	private void setupContentView(Context context) {
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.view_profile_photo, this);

		initGrid();
	}

	/**
	 * Slot 0 shows "U" plus the username only when the logged-in account, not the shown user, has
	 * prostate flag 8. Slots 1–3 take the first three album items with a non-empty "item" value,
	 * and the rest become "addimg". For example, album [a1, ""] gives [slot0, a1, addimg, addimg].
	 */
	public void setUserPhoto(UserProfile user) {
		session = new AccountStore(context);
		this.user = user;

		photoIds.clear();
		UserProfile sessionUser = session.getUser();

		if (sessionUser.isProstate8()) {
			photoIds.add("U" + user.getUsername());
		} else {
			photoIds.add("addimg");
		}

		userPhotos = user.getAlum();
		for (int i = 0; i < 3; i++) {
			if ((i < userPhotos.size()) && !TextUtils.isEmpty(userPhotos.get(i).getString("item"))) {
				photoIds.add(userPhotos.get(i).getString("item"));
			} else {
				photoIds.add("addimg");
			}
		}

		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Used for XML inflation; inflates the layout and sets up the grid.
	 */
	public ProfileViewPhoto(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		setupContentView(context);
	}

	/**
	 * Same setup as the XML constructor, for creation in code.
	 */
	public ProfileViewPhoto(Context context) {
		super(context);

		this.context = context;

		setupContentView(context);

	}

}
