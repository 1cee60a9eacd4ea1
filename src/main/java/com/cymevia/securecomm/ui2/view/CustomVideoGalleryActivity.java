/*
 * Shows the videos in the MediaStore external video table as a three-column grid and lets the user
 * pick one to preview. onCreate copies each row's file path and ID into parallel arrays sized by
 * the cursor's row count. The inner adapter then fills each grid cell from those arrays by
 * position. Tapping a thumbnail runs three checks in turn (the file is a valid video, it is short
 * enough, there is enough storage), marks that one position as selected and opens the preview
 * through VideoRecordUtil. An OK result for request code 17 is handed back to the caller.
 * Durations are read in the background on a shared executor and cached in lengths, and taskMap
 * links each pending read to the TextView it will fill.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.Media;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.HashMap;

public class CustomVideoGalleryActivity extends BaseActivity {

	private static final String TAG = "CustomVideoGalleryActivity";
	private GridView grdVideos;
	/**
	 * Number of cursor rows and the adapter's item count; it stays 0 and no adapter is created
	 * when the query returns null.
	 */
	private int count;
	/**
	 * arrPath, lengths, thumbnailsselection and ids are parallel arrays indexed by grid position,
	 * all sized to count in onCreate.
	 */
	private String[] arrPath;
	/**
	 * A null entry means the duration has not been read yet; setLengthStr uses that to decide
	 * between showing the cached text and starting a background read.
	 */
	private String[] lengths;
	/**
	 * After a tap, exactly one entry is true, because every tap clears all entries before setting
	 * its own.
	 */
	private boolean[] thumbnailsselection;
	private int[] ids;
	private VideoAdapter videoAdapter;
	/**
	 * Keyed by the recycled duration TextView, so a view always maps to the latest task started
	 * for it; that task is cancelled when the view is rebound to another position.
	 */
	private HashMap<TextView, AsyncTask> taskMap = new HashMap<>();
	/**
	 * Maximum video length in milliseconds: by default 1000*60*5+1000 = 301000 ms (5 minutes 1
	 * second). A SUPPORT_DURATION intent extra replaces it.
	 */
	private long supportSize = 1000 * 60 * 5 + 1000;
	/**
	 * Shown when a thumbnail or checkbox is tapped and dismissed in onResume when the user returns
	 * from the preview.
	 */
	private ProgressDialog mProgressDialog;
	private int mIvSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_custom_video_gallery);

		initToolbar();

		grdVideos = findViewById(R.id.grdVideos);

		final String[] columns = { MediaColumns.DATA, BaseColumns._ID};
		// Sorting by _ID descending puts the highest media IDs first in the grid.
		final String orderBy = BaseColumns._ID + " desc";

		Cursor imagecursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

		if(imagecursor != null) {
			imagecursor.moveToFirst();
			int image_column_index = imagecursor.getColumnIndex(BaseColumns._ID);
			this.count = imagecursor.getCount();
			this.arrPath = new String[this.count];
			this.lengths = new String[this.count];
			this.ids = new int[this.count];
			this.thumbnailsselection = new boolean[this.count];
			// Positions are visited in order, so index i in every array matches cursor row i.
			for (int i = 0; i < this.count; i++) {
				imagecursor.moveToPosition(i);
				this.ids[i] = imagecursor.getInt(image_column_index);
				int dataColumnIndex = imagecursor.getColumnIndex(MediaColumns.DATA);
				arrPath[i] = imagecursor.getString(dataColumnIndex);
			}

			videoAdapter = new VideoAdapter();
			grdVideos.setAdapter(videoAdapter);

			imagecursor.close();

			// The extra is read only when the query succeeded; otherwise supportSize keeps its
			// default, which does not matter because no grid is shown.
			supportSize = getIntent().getLongExtra("SUPPORT_DURATION", supportSize);
		}
	}

	private void initToolbar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.all_video);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);

		super.onBackPressed();
	}

	/**
	 * Cached per inflated cell so that recycled views skip findViewById; id holds the position
	 * last bound to the cell.
	 */
	class ViewHolder {
		ImageView imgThumb;
		CheckBox chkImage;
		TextView selectVideoDuration;
		int id;
	}

	/**
	 * Positions are the only item identity: getItem and getItemId both return the position, and
	 * all data comes from the activity's arrays.
	 */
	public class VideoAdapter extends BaseAdapter {

		private Point screenSize = new Point();
		private LayoutInflater mInflater;

		public VideoAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// The screen width captured here is used later to size each thumbnail square.
			getWindowManager().getDefaultDisplay().getSize(screenSize);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.custom_gallery_item, null);
				holder.imgThumb = convertView.findViewById(R.id.imgThumb);
				holder.chkImage = convertView.findViewById(R.id.chkImage);
				holder.selectVideoDuration = convertView.findViewById(R.id.text_select_video_duration);

				float mw = 0;
				float mh = 2;

				// three thumbnails per row
				float screenItemWdith = (screenSize.x - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mw,
					Resources.getSystem().getDisplayMetrics()) * 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mh,
					Resources.getSystem().getDisplayMetrics()) * 2) / 3;
				// Computed only when a cell is first inflated; recycled cells keep the size they
				// were given then.
				mIvSize = (int) screenItemWdith;

				holder.imgThumb.getLayoutParams().width = mIvSize;
				holder.imgThumb.getLayoutParams().height = mIvSize;

				holder.imgThumb.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.chkImage.setVisibility(View.GONE);
			// The checkbox and image IDs are overwritten with the position, and the tap handlers
			// later use the checkbox ID to index thumbnailsselection.
			holder.chkImage.setId(position);
			holder.imgThumb.setId(position);

			holder.chkImage.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (!VideoRecordUtil.isValidVideo(arrPath[position])) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(getResources().getString(R.string.text_video_broken)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					if (!VideoRecordUtil.isSupportedLengthVideo(arrPath[position], supportSize)) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(String.format(getResources().getString(R.string.info_video_too_long), (int) supportSize / 1000 / 60)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					if (!VideoRecordUtil.isSufficientVideoSelectStorage()) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(getResources().getString(R.string.info_insufficient_storage_send)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					mProgressDialog = ProgressDialog.show(CustomVideoGalleryActivity.this, "",
						getString(R.string.msg_loading));

					int id = ((CheckBox) v).getId();
					// Selection is single-choice: every flag is cleared before the tapped position
					// is marked.
					for (int i = 0; i < thumbnailsselection.length; i++) {
						thumbnailsselection[i] = false;
					}

					((CheckBox) v).setChecked(true);
					thumbnailsselection[id] = true;

					VideoRecordUtil.launchVideoPreviewActivity(CustomVideoGalleryActivity.this, arrPath[position],
						TAG);
				}
			});

			holder.imgThumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!VideoRecordUtil.isValidVideo(arrPath[position])) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(getResources().getString(R.string.text_video_broken)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					if (!VideoRecordUtil.isSupportedLengthVideo(arrPath[position], supportSize)) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(String.format(getResources().getString(R.string.info_video_too_long), (int) supportSize / 1000 / 60)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					if (!VideoRecordUtil.isSufficientVideoSelectStorage()) {
						new AlertDialog.Builder(CustomVideoGalleryActivity.this).setTitle("")
							.setMessage(getResources().getString(R.string.info_insufficient_storage_send)).setPositiveButton(getString(R.string.btn_ok), null).show();
						return;
					}

					mProgressDialog = ProgressDialog.show(CustomVideoGalleryActivity.this, "",
						getString(R.string.msg_loading));

					// The position is recovered from the checkbox ID that getView set, so it
					// matches the position this cell is currently bound to.
					int id = holder.chkImage.getId();
					for (int i = 0; i < thumbnailsselection.length; i++) {
						thumbnailsselection[i] = false;
					}
					holder.chkImage.setChecked(true);
					thumbnailsselection[id] = true;

					mProgressDialog.dismiss();

					useOutsideApp = true;
					VideoRecordUtil.launchVideoPreviewActivity(CustomVideoGalleryActivity.this, arrPath[position],
						TAG);
				}
			});

			// Clears the old image from a recycled cell before the new file's thumbnail loads, so
			// a stale picture is not shown in the meantime.
			holder.imgThumb.setImageResource(android.R.color.transparent);

			Tools.displayImageFromFilePath(CustomVideoGalleryActivity.this, holder.imgThumb, arrPath[position]);

			// Restores the checked state from the array, since a recycled checkbox may still show
			// the state of its previous position.
			holder.chkImage.setChecked(thumbnailsselection[position]);
			holder.id = position;

			setLengthStr(holder.selectVideoDuration, position);

			return convertView;
		}

		/**
		 * Once a duration is cached, any read still pending for this recycled view is cancelled so
		 * that its result cannot overwrite the cached text.
		 */
		private void setLengthStr(TextView selectVideoDuration, int position) {
			if (lengths[position] != null) {
				if (taskMap.get(selectVideoDuration) != null) {
					taskMap.get(selectVideoDuration).cancel(true);
				}
				selectVideoDuration.setVisibility(View.VISIBLE);
				selectVideoDuration.setText(lengths[position]);
			} else {
				setLengthText(selectVideoDuration, position);
			}
		}
	}

	private void setLengthText(TextView textView, final int position) {

		// Cancelling through AsyncTask means onPostExecute is not run for the old task, so only
		// the newest position's duration reaches this view.
		if (taskMap.get(textView) != null) {
			taskMap.get(textView).cancel(true);
		}

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					String time;
					try {
						retriever.setDataSource(arrPath[position]);
						time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					} finally {
						retriever.release();
					}

					// Missing duration metadata counts as 0 and shows as "00:00"; any failure,
					// such as a bad path or a parse error, also falls back to "00:00".
					long timeInMilliSec = time != null ? Long.parseLong(time) : 0;
					// Example: 125000 ms gives seconds = 125 % 60 = 5 and minutes = 2, so the
					// result is "02:05". Minutes are not wrapped at 60, so 3725000 ms shows
					// "62:05".
					long seconds = (int) (timeInMilliSec / 1000) % 60;
					long minutes = (int) (timeInMilliSec / (1000 * 60));

					// Caching the string here lets setLengthStr skip the read the next time this
					// position is bound.
					lengths[position] = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

				} catch (Exception e) {
					lengths[position] = "00:00";
				}

				return lengths[position];
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				textView.setText(s);
				textView.setVisibility(View.VISIBLE);
			}

		};

		// The task is registered before it starts, so a later rebind of the same view can find and
		// cancel it.
		taskMap.put(textView, task);
		task.executeOnExecutor(Executors.getInstance());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The up button finishes the screen, but the call still falls through to the superclass
		// handler.
		if (item.getItemId() == android.R.id.home) {
			finishWithAnimate();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh redraws each cell's checked state and any durations cached while the
		// activity was paused.
		if (videoAdapter != null)
			videoAdapter.notifyDataSetChanged();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()... requestCode=" + requestCode + ", resultCode=" + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 17 with RESULT_OK ends the picker. The returned intent is forwarded
		// unchanged as this activity's result; other results leave the grid open.
		if (requestCode == 17 && resultCode == Activity.RESULT_OK) {

			setResult(Activity.RESULT_OK, data);
			finishWithAnimate();
		}
	}
}
