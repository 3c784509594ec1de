/*
 * Shows a swipeable full-screen gallery of the image files in the folder currently being viewed,
 * opened at the image named in the intent. On create, a background list task builds a name-sorted
 * list of image paths from the cached folder listing, or from the server when there is no cached
 * listing, then installs a pager adapter and jumps to the starting image. Each page the adapter
 * creates runs its own load task, which compares the server version with the cached version,
 * downloads the file when needed, and hands the local file to a decode task that picks a sample
 * size. onStop cancels the list task and every registered load task, and onStart reruns a
 * cancelled list load.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.exception.MeePoException;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.internal.OpenFile;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.metaservice.MetaTreeNode;
import com.mirorio.meepo.android.zf.net.ErrorResponse;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;
import com.mirorio.meepo.android.zf.net.MyAsyncTask;
import com.mirorio.meepo.android.zf.net.NetworkFileTools;
import com.mirorio.meepo.android.zf.net.ProgressNotify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class BrowseImageActivity extends Activity {

    /**
     * Folder-relative paths of the images, in sorted name order; the list task replaces the whole
     * list on success, and the adapter's page count and page contents are read from it.
     */
    private List<String> imagePaths = new ArrayList<String>(); // path in Meta
    /**
     * Index into imagePaths of the page on screen, kept in step by the adapter's item-change
     * listener and used for the title and for the open-in action.
     */
    private int mCurrentPosition = 0;
    private GalleryViewPager mViewPager;
    /**
     * Placeholder bitmaps decoded once in onCreate and shared by every page; they stay null if
     * decoding threw.
     */
    Bitmap brokenIcon,unloadIcon;
    MyPagerAdapter pagerAdapter;
    private DaoMonitor daoMonitor;
    /**
     * Non-null while a list load is pending or was cancelled; onPostExecute sets it back to null
     * so onStart does not reload a list that already finished.
     */
    GetImageListTask getImageListTask = null;
    /**
     * Image load tasks that have started and not yet finished; each task adds itself in
     * onPreExecute and removes itself in onPostExecute, so onStop can cancel whatever is still
     * running.
     */
    ArrayList<MyImageTouchImageView.ImageLoadTask> imageLoadTaskList = new ArrayList<MyImageTouchImageView.ImageLoadTask>();

    @Override
    protected void onStop() {
        super.onStop();
        if (getImageListTask != null) {
            // Cancelling with interruption means onPostExecute never runs, so the field stays
            // non-null and isCancelled is true, which is what onStart checks.
            getImageListTask.cancel(true);
        }
        for (MyAsyncTask<?, ?, ?> task : imageLoadTaskList) {
            task.cancel(true);
        }
        // Cleared here because cancelled tasks do not reach the onPostExecute that would remove
        // them.
        imageLoadTaskList.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A list load that onStop cancelled never reached onPostExecute, so it starts again.
        if (getImageListTask != null && getImageListTask.isCancelled()) {
            getImageListTask = new GetImageListTask(this);
            getImageListTask.execute();
        }
    }

    public BrowseImageActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Used by both task types for the cached folder listing and per-file cached versions.
        daoMonitor = new DaoMonitor(this);

        // A failed decode is swallowed, which leaves the placeholder null; the decode task then
        // shows a null bitmap in place of the broken icon.
        try {
            brokenIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.broken_photo);
            unloadIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.no_load);
        } catch (Exception ex) {
        }
        
        setContentView(R.layout.activity_browse_image);
        mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
        
        // The list load runs once per creation, and the pager gets no adapter until its
        // onPostExecute.
        getImageListTask = new GetImageListTask(this);
        getImageListTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is matched later by its title text, so onOptionsItemSelected must compare
        // against the same string resource.
        MenuItem item = menu.add(getResources().getString(R.string.open_in));
        item.setIcon(R.drawable.file_open_btn);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Builds the same local path that ImageLoadTask downloads to, under the files directory,
        // then Cloud, the group ID and the image path, so the external viewer opens the copy
        // already on the device.
        if (item.getTitle().equals(getResources().getString(R.string.open_in))) {
            // open by third party
            String path = MeePoUtils.joinPath(
                    MainApplication.filesPath.getAbsolutePath(),
                    MeePoUtils.joinPath("Cloud",
                            MeePoUtils.joinPath(MainApplication.currentViewGroupID, imagePaths.get(mCurrentPosition))));

            new OpenFile(mViewPager.getContext(), path).open();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void setTitle() {
        // Title is the file name of the current image; the subtitle fills the ratio resource with
        // a one-based position and the total, so the third of ten images gives 3 and 10.
        getSupportActionBar().setTitle(MeePoUtils.getFileName(imagePaths.get(mCurrentPosition)));
        getSupportActionBar().setSubtitle(
                String.format(getResources().getString(R.string.ratio),
                        mCurrentPosition + 1, imagePaths.size()));
    }

    
    /**
     * Runs the folder listing off the main thread behind a non-cancelable spinner; results go into
     * temporary fields and are only copied into the activity on success, so a failed or cancelled
     * load never touches imagePaths.
     */
    class GetImageListTask extends AsyncTask<Void, Void, String[]> {

        private Context context;
        
        int errorCode = 0;
        String errorMessage = null;
        private ProgressDialog progressDialog;
        
        private List<String> tempImagePaths = new ArrayList<String>();
        /**
         * Index of the starting image within tempImagePaths; it stays 0 when no path matches the
         * intent extra, so the gallery then opens at the first image.
         */
        int tempCurrentPosition = 0;
        
        public GetImageListTask(Context _context) {
            context = _context;
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getText(R.string.operating));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected String[] doInBackground(Void... params) {
            // The full path of the tapped image; it is compared against paths built as the current
            // view path joined with each entry name.
            String currentImagePath = getIntent().getStringExtra("CUR_IMG_PATH");
            
            // try to get from cache
            MetaTreeNode viewNode = null;
            try {
                // Any parse or IO failure here is ignored and just leaves viewNode null, which
                // falls through to the server request below.
                viewNode = daoMonitor.getCachedList(MainApplication.currentViewGroupID, MainApplication.currentViewPath);
            } catch (JsonParseException e) {
            } catch (JsonMappingException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
            if (viewNode != null) {
                // Sorted before filtering so positions match the name order; directories and
                // non-images are then skipped, and the starting index is taken as the list size
                // just before the match is appended. For example, sorted entries a.txt, b.jpg,
                // c.png with c.png tapped give tempImagePaths b.jpg, c.png and a starting index of
                // 1.
                Collections.sort(viewNode.metaList, new FileNameComparator());
                
                for (Meta meta: viewNode.metaList) {
                    String filePath = MeePoUtils.joinPath(MainApplication.currentViewPath, meta.name);
                    if (!meta.isDir && MeePoUtils.isImage(filePath)) {
                        if (filePath.equals(currentImagePath)) {
                            tempCurrentPosition = tempImagePaths.size();
                        }
                        tempImagePaths.add(filePath);
                    }
                }
                Log.i("BrowseImageActivity", "Show the cached version");
                // Returning early skips the server entirely, so a cached listing is shown even
                // when it is out of date.
                return null;
            }
            
            // Get the directory meta data from server.
            String token = LocalLoginSession.getInstance().getCurrentToken();
            // With no token, errorCode is set, so onPostExecute shows the message and closes the
            // activity.
            if (token == null) {
                errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
                errorMessage = context.getString(R.string.invalid_token);
            } else {
                MetaServiceClient msc = new MetaServiceClient(
                        MainApplication.api_host, token);
                Meta meta = null;
                try {
                    // The same request keeps the error code and message from whichever exception
                    // type is thrown; any error code other than 0 makes onPostExecute finish the
                    // activity.
                    meta = msc.getMeta(MainApplication.currentViewGroupID,
                            MainApplication.currentViewPath, true);
                } catch (MeePoIOException e1) {
                    errorMessage = MeePoUtils.loadIOErrorString(e1, context);
                    errorCode = e1.getErrorCode();

                } catch (MeePoServerException e1) {
                    errorMessage = e1.getUserMessage();
                    errorCode = e1.getErrorCode();
                } catch (Exception ex) {
                    errorCode = MeePoIOException.UNKNOWN_ERROR;
                    errorMessage = getString(R.string.network_error);
                }
                if (meta != null) {
                    // Same sort, filter and starting-index logic as for the cached listing,
                    // applied to the server listing.
                    Collections.sort(meta.metaList, new FileNameComparator());
                    for (Meta item : meta.metaList) {
                        String filepath = MeePoUtils.joinPath(MainApplication.currentViewPath, item.name);
                        if (!item.isDir && MeePoUtils.isImage(filepath)) {
                            if (filepath.equals(currentImagePath)) {
                                tempCurrentPosition = tempImagePaths.size();
                            }
                            tempImagePaths.add(filepath);
                        }
                    }
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String[] result) {
            progressDialog.dismiss();
            
            // Cleared before the outcome is handled so that a later onStart never restarts a list
            // load that completed.
            getImageListTask = null;
            
            if (errorCode == 0) {
                // The adapter below reads imagePaths, so the list has to be swapped in before the
                // adapter is created and attached.
                imagePaths = tempImagePaths;
                
                // Create GalleryWidget object
                pagerAdapter = new MyPagerAdapter(mViewPager.getContext());
                // Set listener to know current element and change title
                pagerAdapter
                        .setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
                            @Override
                            public void onItemChange(int currentPosition) {
                                mCurrentPosition = currentPosition;
                                setTitle();
                            }
                        });
    
                // One offscreen page on each side means the neighbours of the current image are
                // created, and start loading, ahead of a swipe.
                mViewPager.setAdapter(pagerAdapter);
                mViewPager.setOffscreenPageLimit(1);
                // Set before setCurrentItem because the pager's primary-item callback may report
                // the position through the listener, and setTitle reads it.
                mCurrentPosition = tempCurrentPosition;
                mViewPager.setCurrentItem(mCurrentPosition);
                setTitle();
            } else {
                Log.d("ERROR", "ERROR at BrowseImage LoadDataTask, Code="
                        + errorCode + " Msg=" + errorMessage);
                Toast.makeText(mViewPager.getContext(), errorMessage,
                        Toast.LENGTH_SHORT).show();
                // Any listing error closes the gallery rather than showing an empty pager.
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // onStop cancelled the load; onStart runs a new one with its own dialog.
            progressDialog.dismiss();
        }

        /**
         * Uses String.compareTo, which orders by character code and so is case-sensitive: B.jpg
         * sorts before a.jpg.
         */
        public class FileNameComparator implements Comparator<Meta> {
            @Override
            public int compare(Meta lhs, Meta rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        }
        
    }
    
    /**
     * One pager page, holding a progress area that is shown while the file is fetched and a
     * zoomable image view that replaces it once loading ends.
     */
    public class MyImageTouchImageView extends RelativeLayout {

        /**
         * Local file path of this page's image, written by ImageLoadTask in the background and
         * read in its onPostExecute.
         */
        String path = null;
        Context mContext;
        LinearLayout mProgressLayout;
        LinearLayout mImgLayout;
        ProgressBar mProgressBar;
        TextView downloadStatusTextView;

        TouchImageView mImageView;
        
        public MyImageTouchImageView(Context context) {
            super(context);
            mContext = context;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with attachToRoot set, so the layout's views become children of this
            // RelativeLayout and findViewById can find them below.
            inflater.inflate(R.layout.my_image_touch_view, this, true);

            mProgressLayout = (LinearLayout) findViewById(R.id.ll_progress);
            mImgLayout = (LinearLayout) findViewById(R.id.ll_img);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mImageView = (TouchImageView) findViewById(R.id.tiv_img);
            downloadStatusTextView = (TextView) findViewById(R.id.downloadStatus);
        }
        
        /**
         * The pager adapter stores this view as the gallery's current view so the gallery can
         * reset its zoom when the page changes.
         */
        public TouchImageView getImageView() {
            return mImageView;
        }
        
        public void setImage(String imagePath) {
            // Each call starts an independent load; pages are created by instantiateItem, which
            // calls this once per page.
            new ImageLoadTask().execute(imagePath);
        }
        
        /**
         * Download the file unless the cached version matches and the local
         * file is present.
         */
        public class ImageLoadTask extends MyAsyncTask<String, Integer, String[]> {

            /**
             * Version reported by the server for this file, recorded as the cached version after a
             * successful load.
             */
            long thisVersion = 0;
            String cloudPath = "";
            
            int errorCode = 0;
            String errorMessage = null;
            /**
             * Total file size from the server and bytes received so far, both used for the
             * progress text; the percentage is computed against size.
             */
            long size = 0, offset = 0;
            
            /**
             * Set only for an IO failure; onPostExecute then falls back to whatever local file
             * exists and does not record the version.
             */
            MeePoException ex = null;

            @Override
            protected void onPreExecute() {
                imageLoadTaskList.add(this);
            }
            
            @Override
            protected String[] doInBackground(String... params) {
                // The folder-relative cloud path; the local path below nests it under the files
                // directory, Cloud and the group ID, matching the open-in action.
                cloudPath = params[0];
                path = MeePoUtils
                        .joinPath(
                                MainApplication.filesPath.getAbsolutePath(),
                                MeePoUtils
                                        .joinPath(
                                                "Cloud",
                                                MeePoUtils
                                                        .joinPath(
                                                                MainApplication.currentViewGroupID,
                                                                cloudPath)));

                String token = LocalLoginSession.getInstance().getCurrentToken();
                if (token == null) {
                    errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
                    errorMessage = getResources().getString(R.string.invalid_token);
                } else {
                    // Get meta data from server.
                    MetaServiceClient msc = new MetaServiceClient(MainApplication.api_host, token);
                    Meta meta = null;
                    try {
                        // The last argument is false here but true for the folder listing in
                        // GetImageListTask.
                        meta = msc.getMeta(MainApplication.currentViewGroupID, cloudPath, false);
                    } catch (MeePoIOException e1) {
                        errorMessage = MeePoUtils.loadIOErrorString(e1, getApplicationContext());
                        errorCode = e1.getErrorCode();
                        ex = e1;
                    } catch (MeePoServerException e1) {
                        errorMessage = e1.getUserMessage();
                        errorCode = e1.getErrorCode();
                    } catch (Exception ex1) {
                        errorCode = MeePoIOException.UNKNOWN_ERROR;
                        errorMessage = getString(R.string.network_error);
                    }
                    if (meta != null) {
                        thisVersion = meta.version;
                        size = meta.size;

                        long cachedVersion = daoMonitor.getCacheDataVersion(
                                MainApplication.currentViewGroupID, cloudPath);
                        // The download is skipped only when the cached version equals the server
                        // version and a non-empty local file exists; an empty file counts as
                        // missing.
                        if (cachedVersion == thisVersion) {
                            // check whether there is local file

                            File tempFile = new File(path);
                            if (tempFile.exists()) {
                                if (tempFile.length() > 0) {
                                    // No need to update
                                    return null;
                                }
                            }
                        }
                        // Need to update
                        // Delete the nodes from cache data

                        daoMonitor.deleteCacheData(
                                MainApplication.currentViewGroupID, cloudPath);
                        // Then download the file from the server
                        File tempFile = new File(path);
                        // Parent directories are created first so that the download can write the
                        // file into a folder that did not exist yet.
                        tempFile.getParentFile().mkdirs();
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        
                        try {
                        // Progress is reported through ImageLoadProgress, which publishes a
                        // percentage of meta.size.
                        NetworkFileTools.downloadFile(
                                MainApplication.currentViewGroupID, cloudPath,
                                thisVersion, meta.size, path,
                                new ImageLoadProgress());
                        } catch (MeePoIOException e1) {
                            errorMessage = MeePoUtils.loadIOErrorString(e1, getApplicationContext());
                            errorCode = e1.getErrorCode();
                            ex = e1;
                        } catch (MeePoServerException e1) {
                            errorCode = e1.getErrorCode();
                            errorMessage = e1.getUserMessage();
                        } catch (Exception ex2) {
                            errorCode = MeePoIOException.UNKNOWN_ERROR;
                            errorMessage = getString(R.string.network_error);
                        }
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(String[] result) {
                
                // remove from list
                for (int i = 0; i < imageLoadTaskList.size(); ++i) {
                    ImageLoadTask task = imageLoadTaskList.get(i);
                    if (task == this) {
                        imageLoadTaskList.remove(i);
                        break;
                    }
                }
                
                // Read after the background work: when the check above found an up-to-date file,
                // the cached entry was not deleted, so its version is still present here.
                long cachedVersion = daoMonitor.getCacheDataVersion(MainApplication.currentViewGroupID, cloudPath);
                // Any cached version other than -1, or an IO failure, clears the error, so a page
                // with a usable cached record, or one hit by a network problem, still tries to
                // decode its local file.
                if (cachedVersion != -1 || ex != null) {
                    // image is cached, or the network failed: use the local file
                    errorCode = 0;
                }
                
                // update the setting
                if (path == null || errorCode != 0) {
                    // Shown when no local path was built or a server or other non-IO error
                    // remains; the page gets the centred broken-photo drawable and no decode is
                    // attempted.
                    Toast.makeText(mImageView.getContext(), errorMessage,Toast.LENGTH_SHORT).show();
                    mImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mImageView.setImageResource(R.drawable.broken_photo);
                } else {
                    // The version is recorded only once the file is ready to decode, so the next
                    // view of this image can skip the download. After a network failure (ex set)
                    // the local file may be partial, so it stays unrecorded and is fetched again.
                    if (ex == null) {
                        daoMonitor.setCacheDataVersion(MainApplication.currentViewGroupID, cloudPath, thisVersion);
                    }
                    // decode image
                    new ImageDecodeTask(path).execute();
                }
                // The progress area is hidden whatever the outcome, so the page always ends on the
                // image area.
                mProgressLayout.setVisibility(LinearLayout.GONE);
                mImgLayout.setVisibility(LinearLayout.VISIBLE);

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is the percentage published by ImageLoadProgress, from 0 to 100 of the
                // bar.
                mProgressBar.setProgress(values[0]);
                // The text needs a known total, so it is only updated when the server reported a
                // positive size.
                if (size > 0) {
                    downloadStatusTextView.setText(String.format(
                            getResources().getString(R.string.loading_progress),
                            MeePoUtils.sizeToKBString(offset),
                            MeePoUtils.sizeToKBString(size)));

                }
            }
            
            /**
             * Only the byte-count callback is used; the rate and total callbacks are ignored
             * because the total already comes from the server's metadata.
             */
            public class ImageLoadProgress implements ProgressNotify {

                @Override
                public void makeNotification(double rate) {
                }

                @Override
                public void setTotal(long total) {
                }

                @Override
                public void makeNotification(long current) {
                    offset = current;
                    // Example: 512 KiB received of a 2 MiB file publishes 25.
                    publishProgress((int) (100.0 * current / size));
                }
            }
            
        }
        
        /**
         * Turns a downloaded file into a bitmap off the main thread, showing the not-loaded
         * placeholder until it finishes and the broken icon if it gives no bitmap.
         */
        class ImageDecodeTask extends MyAsyncTask<Void, Void, String[]> {
            
            Bitmap img = null;
            int width,height;
            String imagePath;
            public ImageDecodeTask(String _imagePath) {
                imagePath = _imagePath;
            }
            void tryToDecode(BitmapFactory.Options option)
            {
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that
                // null becomes the broken icon in onPostExecute.
                img=BitmapFactory.decodeFile(imagePath, option);
            }
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before decoding, so the page shows the not-loaded icon
                // while the bitmap is built.
                mImageView.setImageBitmap(unloadIcon);
            }
            @Override
            protected String[] doInBackground(Void... params) {
                
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 1;
                
                File f = new File(imagePath);
                long fileSize = f.length();
                int max_try = 0;
                // The sample size is picked from the file size: under 2 MiB (1<<21) decodes at
                // full size, and each doubling of size doubles the factor, up to 64 for 64 MiB and
                // above. For example, a 5 MiB file gets 4, which decodes at a quarter of the width
                // and height.
                option.inSampleSize = 64; 
                if (fileSize < (1<<19)) option.inSampleSize = 1;
                else if (fileSize < (1<<20)) option.inSampleSize = 1;
                else if (fileSize < (1<<21)) option.inSampleSize = 1;
                else if (fileSize < (1<<22)) option.inSampleSize = 2;
                else if (fileSize < (1<<23)) option.inSampleSize = 4;
                else if (fileSize < (1<<24)) option.inSampleSize = 8;
                else if (fileSize < (1<<25)) option.inSampleSize = 16;
                else if (fileSize < (1<<26)) option.inSampleSize = 32;
                
                // On an OutOfMemoryError the sample factor doubles and decoding runs again, at
                // most four attempts in all; a 5 MiB file starting at 4 is tried at 4, 8, 16 and
                // 32 before giving up. Any other exception stops at once, leaving img unchanged.
                while (true)
                {
                    try{
                        tryToDecode(option);
                        break;
                    }catch (OutOfMemoryError e){
                        Log.e("BrowseFavoriteImage", "out of memory");
                        max_try++;
                        if (max_try<=3)
                        {
                            option.inSampleSize *= 2;
                        }
                        else
                        {
                            break;
                        }
                    }catch (Exception ex) {
                        break;
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(String[] result) {
                // img is null when every attempt failed or the file could not be decoded.
                if (img != null) {
                    mImageView.setImageBitmap(img);
                } else {
                    mImageView.setImageBitmap(brokenIcon);
                }
            }
        }
    }

    /**
     * Adapter class that is reponsible for providing views representing items
     * in a view pager. MUST use the ImageTouchView created one to make layout
     * GalleryViewPager work. MUST keep reference (mCurrentView) to the element
     * that is currently shown
     */
    public class MyPagerAdapter extends PagerAdapter {

        /**
         * Installed by the activity to update its own position and title; this adapter's
         * mCurrentPosition is a separate copy that belongs to the adapter alone.
         */
        protected BasePagerAdapter.OnItemChangeListener mOnItemChangeListener;
        /**
         * Starts at -1 so the first setPrimaryItem call, for any real position, counts as a change
         * and fires the listener.
         */
        protected int mCurrentPosition = -1;
        protected final Context mContext;

        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                Object object) {
            super.setPrimaryItem(container, position, object);

            // The pager calls this repeatedly for the same page, so the work runs only when the
            // position actually changes.
            if (mCurrentPosition != position) {
                final GalleryViewPager galleryContainer = (GalleryViewPager) container;
                if (galleryContainer.mCurrentView != null) {
                    // The page being left gets its zoom reset before the reference moves to the
                    // new page.
                    galleryContainer.mCurrentView.resetScale();
                }

                mCurrentPosition = position;
                if (null != mOnItemChangeListener) {
                    mOnItemChangeListener.onItemChange(mCurrentPosition);
                }
                
                // The page object is the view made in instantiateItem, so the cast holds; the
                // gallery needs its touch image view as the current view.
                galleryContainer.mCurrentView = ((MyImageTouchImageView) object)
                        .getImageView();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed pages are dropped; scrolling back creates a new view, which loads its image
            // again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Read from the activity's list on each call, so it reflects the list swapped in by
            // GetImageListTask.
            return imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches when it
            // is that same view.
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
            // Returning null means the pager keeps no adapter state across recreation.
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
            // A new page view is built for every instantiation and starts its image load at once,
            // before being added to the pager.
            MyImageTouchImageView iv = new MyImageTouchImageView(mContext);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            iv.setImage(imagePaths.get(position));

            // Inserted at index 0; the pager positions pages from the adapter, not from the child
            // order.
            collection.addView(iv, 0);
            return iv;

        }
    }

}
