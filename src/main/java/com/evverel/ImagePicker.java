package com.evverel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.util.FontUtil;
import com.util.GlobalUtil;
import com.util.ImageUtil;
import com.util.JSONUtil;
import com.util.JSONUtil.ImageDetail;
import com.util.MyImageCallback;
import com.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * The image picker for a new post (started by Report): the stock images of the post's team (or
 * the default ones), or the user's own photo from the camera or the gallery. The choice goes
 * back to Report (onNewIntent).
 */
public class ImagePicker extends Activity {
	private static final int CHOOSE_PHOTO_SOURCE = 0;
	protected static final int TAKE_PICTURE = 3;
	protected static final int PICK_PICTURE = 4;
	private ActionBar actionBar;
	private GridView grid;
	private TextView noPhotosFound;
	private LayoutInflater inflater;
	private ImageAdapter adapter;
	private String mId;
	private String mType;
	private String mTitle;
	protected Uri outputFileUri;
	private ImagePicker mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalUtil.logHeap(this.getClass(),"ImagePicker onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepicker);
		mActivity = this;
		//the post's current team, when Report has one
		mId = getIntent().getStringExtra("id");
		mType = getIntent().getStringExtra("type");
		mTitle = getIntent().getStringExtra("title");
		//the camera's file, when Android recreated this screen while the camera was open
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("outputFileUri");
		}
		setupViews();
		new getImages().execute();
	}

	private void setupViews() {
		inflater = getLayoutInflater();
		actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setOnTitleClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setTitle(getString(R.string.imagePickerTitle));
		actionBar.setTitleTypeface(FontUtil.RobotoBold);
		actionBar.addAction(actionBar.newAction()
				.setIcon(R.drawable.choose_photo)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						showDialog(CHOOSE_PHOTO_SOURCE);
						return true;
					}
				}));
		noPhotosFound = (TextView)findViewById(R.id.noPhotosFound);
		grid = (GridView)findViewById(R.id.gridview);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				actionBar.setProgressBarVisibility(View.VISIBLE);
				new getImageDetails(adapter.getItem(position)).execute();
			}
		});
	}

	protected Dialog onCreateDialog(int id) {
		if (id != CHOOSE_PHOTO_SOURCE) {
			return null;
		}
		return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.choosePhotoTitle))
			.setItems(R.array.choose_photo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 1:
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						outputFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tempCapture.jpg"));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
						startActivityForResult(intent, TAKE_PICTURE);
						break;
					case 2:
						Intent newPhoto = new Intent(Intent.ACTION_GET_CONTENT);
						newPhoto.setType("image/*");
						newPhoto.putExtra("scale",true);
						startActivityForResult(newPhoto,PICK_PICTURE);
						break;
					default:
						//the Evverel photos are the ones shown here
						break;
					}
				}
			}).create();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("outputFileUri", outputFileUri);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PICTURE) {
			returnUserPicture(outputFileUri);
		} else if (requestCode == PICK_PICTURE && data != null && data.getData() != null) {
			returnUserPicture(data.getData());
		}
	}

	//the user's own photo goes to Report, which uploads it
	private void returnUserPicture(Uri uri) {
		Intent i = reportIntent();
		i.putExtra("userPicture", true);
		i.putExtra("outputFileUri", uri.toString());
		startActivity(i);
		finish();
	}

	private Intent reportIntent() {
		Intent i = new Intent(this, Report.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}

	private class getImages extends AsyncTask<Void, Integer, List<String>> {
		protected void onPreExecute() {
			actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		protected List<String> doInBackground(Void... params) {
			List<String> images = new ArrayList<String>();
			try {
				String result;
				if (mId != null && mType != null && !mId.equals("")) {
					result = NetworkUtil.executeHTTPGet_images(mType, mId, mActivity);
				} else {
					result = NetworkUtil.executeHTTPGet_defaultImages(mActivity);
				}
				//an array of {"id": image id}
				JSONArray array = (JSONArray) new JSONTokener(result).nextValue();
				for (int i = 0; i < array.length(); i++) {
					images.add(array.getJSONObject(i).getString("id"));
				}
			} catch (Exception e) {
				images = null;
			}
			return images;
		}

		protected void onPostExecute(List<String> images) {
			actionBar.setProgressBarVisibility(View.GONE);
			if (images == null) {
				noPhotosFound.setText(R.string.networkErrorOccurred);
				images = new ArrayList<String>();
			}
			adapter.newData(images);
			noPhotosFound.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	//the picked stock image goes to Report with the team it shows
	private class getImageDetails extends AsyncTask<Void, Integer, ImageDetail> {
		private String mImageId;

		public getImageDetails(String imageId) {
			mImageId = imageId;
		}

		protected ImageDetail doInBackground(Void... params) {
			ImageDetail detail = new ImageDetail();
			try {
				detail = JSONUtil.getDefaultText(NetworkUtil.executeHTTPGet_imageDetails(mImageId, mActivity));
			} catch (Exception e) {
			}
			return detail;
		}

		protected void onPostExecute(ImageDetail detail) {
			actionBar.setProgressBarVisibility(View.GONE);
			Intent i = reportIntent();
			i.putExtra("imgId", mImageId);
			if (detail.actorId != null && !detail.actorId.equals("")) {
				i.putExtra("teamId", detail.actorId);
				i.putExtra("typeOfId", detail.actorType);
				i.putExtra("title", detail.teamName);
			} else {
				i.putExtra("teamId", mId);
				i.putExtra("typeOfId", mType);
				i.putExtra("title", mTitle);
			}
			startActivity(i);
			finish();
		}
	}

	private class ImageAdapter extends BaseAdapter {
		private List<String> mList = new ArrayList<String>();

		public void newData(List<String> list) {
			mList = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public String getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.imagepickerimage, parent, false);
			}
			ImageView image = (ImageView)convertView.findViewById(R.id.image);
			image.setImageBitmap(null);
			ImageUtil.imageCache.loadAsync(GlobalUtil.BASE_URL + "image/square/" + getItem(position),
					new MyImageCallback(mActivity, image, MyImageCallback.THUMBNAIL, GlobalUtil.smallPictureSize), mActivity);
			return convertView;
		}
	}
}
