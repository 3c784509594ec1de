/*
 * Shows the user's favorite images as a swipeable, zoomable gallery. onCreate decodes two
 * placeholder bitmaps and starts LoadFavoriteListTask. On a background thread, that task filters
 * the DAO's favorites down to finished, error-free images and finds the one whose local path
 * matches the CUR_IMG_PATH intent extra. Back on the UI thread it installs MyPagerAdapter, whose
 * setPrimaryItem reports page changes so the activity can update mCurrentPosition and the
 * action-bar title, and starts decoding that page's file. Each page is a
 * MyFavoriteImageTouchImageView that shows the unloaded placeholder until its ImageDecodeTask
 * swaps in the decoded image or the broken placeholder.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.internal.OpenFile;
import com.mirorio.meepo.android.zf.net.MyAsyncTask;
import com.mirorio.meepo.android.zf.net.NetTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

public class BrowseFavoriteImageActivity extends Activity {

	private GalleryViewPager mViewPager;
	MyPagerAdapter pagerAdapter;
	/**
	 * List shared by the adapter, setTitle and the open action; it stays empty while loading and
	 * is then replaced wholesale by the load task's filtered list.
	 */
	private List<MeePoData> fImages = new ArrayList<MeePoData>();
	/**
	 * Index into fImages of the page on screen; it stays 0 until the list is loaded.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Both placeholders are decoded once in onCreate and stay null if decoding throws, because
	 * that exception is swallowed.
	 */
	Bitmap brokenIcon;
	Bitmap unloadIcon;
	private DaoMonitor daoMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		daoMonitor = new DaoMonitor(this);
		try {
			brokenIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.broken_photo);
			unloadIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.no_load);
		} catch (Exception e) {

		}
		setContentView(R.layout.activity_browse_image);
		
		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Loading starts only after mViewPager is assigned, because onPostExecute reads it for the
		// adapter context and the toast.
		new LoadFavoriteListTask(BrowseFavoriteImageActivity.this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no id, so onOptionsItemSelected recognizes it by comparing its title with
		// the same string resource.
		menu.add(getResources().getString(R.string.open_in))
				.setIcon(R.drawable.file_open_btn)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getTitle().equals(
				getResources().getString(R.string.open_in))) {
			// No entry is shown while the list loads or when it is empty.
			MeePoData data = mCurrentPosition < fImages.size() ? fImages.get(mCurrentPosition) : null;
			// Only a finished, error-free download is opened; the null check covers the empty or
			// still-loading list, which otherwise gets the same "update first" toast.
			if (data != null && data.getError() == false && data.getStatus() == NetTask.STATUS_DONE) {
				new OpenFile(mViewPager.getContext(), data.getLocalPath())
						.open();
			} else {
				Toast.makeText(mViewPager.getContext(),
						this.getResources().getString(R.string.update_frist),
						Toast.LENGTH_SHORT).show();
			}
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Precondition: mCurrentPosition must index fImages, or get throws. The subtitle uses a
	 * 1-based position, so the third of five images formats the ratio string with (3, 5).
	 */
	void setTitle() {
		MeePoData tmp = this.fImages.get(this.mCurrentPosition);
		this.getSupportActionBar()
				.setTitle(MeePoUtils.getFileName(tmp.getLocalPath()));
		this.getSupportActionBar().setSubtitle(
				String.format(this.getResources().getString(R.string.ratio),
						(this.mCurrentPosition + 1), this.fImages.size()));
	}

	// 异步 获取图片
	class LoadFavoriteListTask extends AsyncTask<Void, Void, String[]> {

		private ProgressDialog progressDialog;
		int errorCode = 0;
		String errorMsg = "";
		private Context context = null;
		
		/**
		 * Results are built in these task fields off the UI thread and copied to the activity only
		 * in onPostExecute, so the adapter never reads a half-filled list.
		 */
		private List<MeePoData> tmpfImages = new ArrayList<MeePoData>();
		int tmpCurrentPosition = 0;

		public LoadFavoriteListTask(Context _context) {
			this.context = _context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.operating));
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String CurImgPath = BrowseFavoriteImageActivity.this.getIntent().getStringExtra("CUR_IMG_PATH");
			List<MeePoData> dataList = daoMonitor.loadFavoriteDatas();
			for(MeePoData i:dataList){
				if(MeePoUtils.isImage(i.getLocalPath()) && !i.getError() && i.getStatus() == NetTask.STATUS_DONE){
					if(i.getLocalPath().equals(CurImgPath)){
						// The index is taken before add, so it is the match's position in the
						// filtered list; favorites [a.txt, b.jpg, c.jpg] with CUR_IMG_PATH c.jpg
						// give 1. Without a match it stays 0, and with duplicate paths the last
						// match wins.
						tmpCurrentPosition = tmpfImages.size();
					}
					tmpfImages.add(i);
				}
			}
			// With no finished image to show, the screen closes with the same message as the open
			// action.
			if (tmpfImages.isEmpty()) {
				errorCode = -1;
				errorMsg = getString(R.string.update_frist);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Any exception in this block is swallowed, so a failure leaves the dialog state and
			// screen as far as they got.
			try {
				progressDialog.dismiss();

				if (errorCode == 0) {
					// fImages must be assigned before setAdapter, since getCount and
					// setPrimaryItem read it.
					fImages = tmpfImages;
					pagerAdapter = new MyPagerAdapter(mViewPager.getContext());
					pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

						@Override
						public void onItemChange(int currentPosition) {
							mCurrentPosition = currentPosition;
							setTitle();
						}
					});
					mViewPager.setAdapter(pagerAdapter);
					// Keeps three pages on each side of the current one alive instead of
					// recreating them on every swipe.
					mViewPager.setOffscreenPageLimit(3);
					mCurrentPosition = tmpCurrentPosition;
					mViewPager.setCurrentItem(mCurrentPosition);// 设置当前选中项
					// Sets the title immediately; the change listener sets it again whenever the
					// primary page changes.
					setTitle();

				} else {
					Log.d("ERROR",
							"ERROR at BrowseFavoriteImage LoadDataTask, Code="
									+ errorCode + " Msg=" + errorMsg);
					Toast.makeText(mViewPager.getContext(), errorMsg,
							Toast.LENGTH_SHORT).show();
					BrowseFavoriteImageActivity.this.finish();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 默认的ViewPager适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {

		protected final Context mContext;
		protected BasePagerAdapter.OnItemChangeListener mOnItemChangeListener;
		/**
		 * Shadows the activity field of the same name; starting at -1 makes the first
		 * setPrimaryItem count as a change even for position 0.
		 */
		protected int mCurrentPosition = -1;

		public MyPagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// The pager calls this repeatedly for the same page, so comparing positions runs the
			// reset, listener and decode once per page change.
			if (mCurrentPosition != position) {
				GalleryViewPager galleryContainer = (GalleryViewPager) container;
				if (galleryContainer.mCurrentView != null) {
					// The zoom of the page being left is reset before the new page becomes the
					// current view.
					galleryContainer.mCurrentView.resetScale();
				}

				mCurrentPosition = position;
				if (null != mOnItemChangeListener) {
					mOnItemChangeListener.onItemChange(mCurrentPosition);
				}
				
				MyFavoriteImageTouchImageView touchImageView = (MyFavoriteImageTouchImageView) object;

				// Decoding starts only when a page becomes primary, so neighbours keep the
				// unloaded placeholder until swiped to, and a revisited page decodes again.
				touchImageView.setImg(fImages.get(position).getLocalPath());
				galleryContainer.mCurrentView = touchImageView
						.getImageView();
			}
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public int getCount() {
			return fImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key object, because instantiateItem returns the view it
			// added.
			return view.equals(object);
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) {
		}

		public int getCurrentPosition() {
			return mCurrentPosition;
		}

		public void setOnItemChangeListener(
				BasePagerAdapter.OnItemChangeListener listener) {
			mOnItemChangeListener = listener;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			MyFavoriteImageTouchImageView iv = new MyFavoriteImageTouchImageView(
					mContext);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			collection.addView(iv, 0);
			return iv;
		}

	}

	public class MyFavoriteImageTouchImageView extends RelativeLayout {
		public MyFavoriteImageTouchImageView(Context context) {
			super(context);
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(
					R.layout.my_image_touch_view, this, true);
			mProgressLayout = (LinearLayout) viewGroup
					.findViewById(R.id.ll_progress);
			mImgLayout = (LinearLayout) viewGroup.findViewById(R.id.ll_img);
			mProgressBar = (ProgressBar) viewGroup
					.findViewById(R.id.progressBar);
			mImageView = (TouchImageView) viewGroup.findViewById(R.id.tiv_img);
			downloadTextView = (TextView) viewGroup
					.findViewById(R.id.downloadStatus);

			mProgressLayout.setVisibility(View.GONE);
			mImgLayout.setVisibility(View.VISIBLE);
			// The unloaded placeholder stays visible until setImg's decode task finishes.
			mImageView.setImageBitmap(unloadIcon);
		}

		public TouchImageView getImageView() {
			return mImageView;
		}

		Context mContext;
		LinearLayout mProgressLayout;
		LinearLayout mImgLayout;
		ProgressBar mProgressBar;
		TouchImageView mImageView;
		TextView downloadTextView;

		String path = null;
		
		public void setImg(String imagePath) {
			// Each call starts an independent task, and every one that finishes sets its result on
			// this view's mImageView.
			new ImageDecodeTask(imagePath).execute();
		}
		
		class ImageDecodeTask extends MyAsyncTask<Void, Void, String[]> {
			/**
			 * Written by doInBackground and read in onPostExecute; it remains null when decoding
			 * fails.
			 */
			Bitmap img = null;
			int width;
			int height;
			String imagePath;

			public ImageDecodeTask(String imagePath) {
				this.imagePath = imagePath;
			}

			void tryToDecode(BitmapFactory.Options option) {
				img = BitmapFactory.decodeFile(imagePath, option);
			}

			@Override
			protected String[] doInBackground(Void... params) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inSampleSize = 1;
				File f = new File(imagePath);
				// File.length returns 0 for a missing file, so such a path decodes at full size,
				// gets null back and shows the broken icon.
				long fileLength = f.length();
				int tryTimes = 0;
				// The sample size is picked from the file size. Files under 2 MiB decode at full
				// resolution, and each doubling up to 64 MiB doubles it; a 5 MiB file falls under
				// 8 MiB and decodes at 4, a quarter of each side. A file of 64 MiB or more keeps
				// 64.
				option.inSampleSize = 64;
				if (fileLength < 512 * 1024) {
					option.inSampleSize = 1;
				} else if (fileLength < 1024 * 1024) {
					option.inSampleSize = 1;
				} else if (fileLength < 2 * 1024 * 1024) {
					option.inSampleSize = 1;
				} else if (fileLength < 4 * 1024 * 1024) {
					option.inSampleSize = 2;
				} else if (fileLength < 8 * 1024 * 1024) {
					option.inSampleSize = 4;
				} else if (fileLength < 16 * 1024 * 1024) {
					option.inSampleSize = 8;
				} else if (fileLength < 32 * 1024 * 1024) {
					option.inSampleSize = 16;
				} else if (fileLength < 64 * 1024 * 1024) {
					option.inSampleSize = 32;
				}
				// On out of memory, retry up to 3 times with a doubled sample size
				while (true) {
					try {
						tryToDecode(option);
						break;
					} catch (java.lang.OutOfMemoryError e) {
						Log.e("BrowseFavoriteImage", "out of memory");
						++tryTimes;
						if (tryTimes > 3) {
							break;
						}
						option.inSampleSize *= 2;
					} catch (Exception e) {
						break;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String[] results) {
				// A null bitmap, whether from a decode failure, an unreadable file or exhausted
				// retries, shows the broken icon.
				if (img != null) {
					mImageView.setImageBitmap(img);
				} else {
					mImageView.setImageBitmap(brokenIcon);
				}

			}
		}

	}

}
