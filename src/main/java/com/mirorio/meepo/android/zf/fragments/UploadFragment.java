/*
 * Shows the upload tasks stored through DaoMonitor, running tasks first and finished ones after,
 * and opens pickers for files, albums, videos or a camera shot. A background RefreshDataThread
 * waits on the static updatedSemaphore or a one-second timeout, reloads the upload records, sorts
 * them with DataComparator, builds 64x64 thumbnails for image and video paths into a disk folder
 * and the in-memory LruCache, and then hands the sorted list to the UI thread, where the adapter
 * recounts done and running rows. Clicks, bus events and thumbnail requests release
 * updatedSemaphore to wake that loop, and changes the upload side must notice also release
 * MainApplication.dataSemaphore. The fragment registers on its bus in onCreateView; onDestroyView
 * unregisters it and stops the thread loop.
 */
package com.mirorio.meepo.android.zf.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.activities.SelectAlbumActivity;
import com.mirorio.meepo.android.zf.activities.SelectFilesActivity;
import com.mirorio.meepo.android.zf.activities.SelectVideoActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.internal.Constants;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.NetTask;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class UploadFragment extends Fragment {

    /**
     * LruCache below does not override sizeOf, so the library counts each entry as 1 and this
     * value limits the number of cached drawables to 2,097,152 rather than a byte total.
     */
    final static int cacheSize = 2 * 1024 * 1024;
    /**
     * Starts with no permits and is static, so every instance shares it. Each release wakes
     * RefreshDataThread, and run drains the rest, so a burst of releases causes one reload.
     */
    private static final Semaphore updatedSemaphore = new Semaphore(0);
    /**
     * A bus separate from the library's default one; only events posted to this instance reach the
     * onEvent methods below.
     */
    public static final EventBus mBus = new EventBus();

    Adapter mListAdapter;
    /**
     * Name of the last camera file, the current milliseconds plus ".jpg".
     */
    String capturedImage = "";
    private ListView mListView;
    private LinearLayout mNoFileView;

    /**
     * Replaced as a whole on the UI thread after each refresh pass; the adapter and the click
     * handlers read whatever list is current.
     */
    private List<MeePoData> uploadFileList = new ArrayList<MeePoData>();
    private DaoMonitor daoMonitor;
    private RefreshDataThread refreshDataThread = null;
    /**
     * Keyed by MeePoUtils.sha256hash of the local path. The UI thread and the refresh thread both
     * use it, so all access goes through the synchronized helpers below.
     */
    LruCache<String, Drawable> thumbnailCache = new LruCache<String, Drawable>(cacheSize);

    public UploadFragment() {
        Log.e("UploadFragment", "constructor");
    }

    /**
     * Rows 0 to mRunCount-1 are unfinished tasks and rows from mRunCount on are finished ones,
     * which holds only because DataComparator puts every finished task last.
     */
    public class Adapter extends BaseAdapter {
        /**
         * Set from the delete icon's tag when it is tapped.
         */
        public int positionClicked;
        int mRunCount;
        int mDoneCount;

        /**
         * Must run after each list swap and before notifyDataSetChanged, or getView would split
         * rows by counts from the old list. Example: 5 records, 2 of them done, gives mDoneCount 2
         * and mRunCount 3, so rows 0 to 2 use getRunView and rows 3 and 4 use getDoneView.
         */
        public void refresh() {
            List<MeePoData> mList = uploadFileList;
            mDoneCount = 0;
            for (int i = mList.size() - 1; i >= 0; i--) {
                // status 2: upload finished
                if (mList.get(i).getStatus().shortValue() == NetTask.STATUS_DONE) {
                    mDoneCount++;
                }
            }
            mRunCount = mList.size() - mDoneCount;
        }

        @Override
        public int getCount() {
            return uploadFileList.size();
        }

        @Override
        public MeePoData getItem(int position) {
            return uploadFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Position equal to mRunCount is the first finished row, which getDoneView gives the
            // "uploaded" header.
            if (position >= mRunCount) {
                return getDoneView(position);
            } else {
                return getRunView(position);
            }
        }

        View getRunView(final int position) {
            // A new layout is inflated for every row and convertView is ignored, so no visibility
            // change from another row carries over.
            View view = LayoutInflater.inflate(getSupportActivity(), R.layout.upload_list_item);
            // Any exception while filling the row is printed and the bare inflated layout is still
            // returned, so one bad record does not break the list.
            try {
                Resources res = getResources();
                ImageView itemFileIcon = (ImageView) view.findViewById(R.id.icon);
                TextView itemFileName = (TextView) view.findViewById(R.id.fileName);
                MeePoData data = uploadFileList.get(position);

                // Null on a cache miss, which also queues thumbnail work; a later refresh pass
                // redraws the row with the cached icon.
                Drawable drawable = getItemThumbnail(data);
                if (drawable != null) {
                    itemFileIcon.setImageDrawable(drawable);
                } else {
                    itemFileIcon.setImageResource(MeePoUtils.getIconByName(data.getLocalPath()));
                }

                itemFileName.setText(MeePoUtils.getFileName(data.getLocalPath()));

                // Only the first row shows the section header, with the running count filled into
                // the format string.
                if (position == 0) {
                    RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.header_parent);
                    headerLayout.setVisibility(View.VISIBLE);
                    TextView header = (TextView) view.findViewById(R.id.header);
                    header.setText(String.format(res.getString(R.string.upload_file_uploading), mRunCount));
                }

                TextView uploadStatus = (TextView) view.findViewById(R.id.uploadStatus);
                ImageView uploadControl = (ImageView) view.findViewById(R.id.upload_control);

                // Error wins over stopped, and stopped over the status checks. A waiting task
                // keeps the layout's default control icon.
                if (data.getError()) {
                    uploadStatus.setText(res.getString(R.string.upload_error));
                    uploadControl.setImageResource(R.drawable.icon_wrong);
                } else if (data.getStopped()) {
                    uploadStatus.setText(res.getString(R.string.upload_pause));
                    uploadControl.setImageResource(R.drawable.pause);
                } else if (data.getStatus().shortValue() == NetTask.STATUS_WAITING) {
                    uploadStatus.setText(res.getString(R.string.upload_ready));
                } else if (data.getStatus().shortValue() == NetTask.STATUS_RUNNING) {
                    uploadStatus.setVisibility(View.GONE);
                    uploadControl.setImageResource(R.drawable.start);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.uploadProgressBar);
                    // Computed in double, so a zero size does not throw; offset 512 KB of a 2 MB
                    // file gives 25, and 0 over 0 gives NaN, which casts to 0.
                    progressBar.setProgress((int)(100.0*data.getOffset()/data.getSize()));
                    progressBar.setVisibility(View.VISIBLE);
                }

                RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.itemLayout);
                // The position is stored as a string tag and parsed back in the listener, which
                // reads it at click time.
                rl.setTag(Integer.toString(position));
                rl.setFocusable(false);
                rl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int position = Integer.parseInt((String) v.getTag());
                        // The list may have been swapped for a shorter one since this row was
                        // drawn, so the parsed position is checked before use.
                        if (position < 0 || position >= uploadFileList.size()) {
                            Log.e("UploadFragement", "out of boundary");
                            return;
                        }
                        MeePoData dataItem = uploadFileList.get(position);
                        if (dataItem.getStatus().shortValue() == NetTask.STATUS_DONE) {
                            Log.e("UploadFragement", "status done");
                            return;
                        }

                        // dataSemaphore gets a permit only when changeDataState returns true,
                        // while updatedSemaphore is released in every case so the row redraws with
                        // its new state.
                        boolean ret = daoMonitor.changeDataState(dataItem);
                        Log.e("UploadFragement", "ret = " + ret);
                        if (ret)
                            MainApplication.dataSemaphore.release();
                        updatedSemaphore.release();
                    }
                });

                ImageView del = (ImageView) view.findViewById(R.id.iv_task_del);
                del.setTag(Integer.toString(position));
                del.setFocusable(false);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked against the current list; the dialog's positive button deletes
                        // this row's own task, which a later refresh may have moved.
                        positionClicked = Integer.parseInt((String) v.getTag());
                        if (positionClicked < 0 || positionClicked >= uploadFileList.size()) {
                            return;
                        }
                        // A new dialog is built for each tap; it reaches the record through the
                        // enclosing row's data variable.
                        DeleteTaskDialogFragment dialog = new DeleteTaskDialogFragment();
                        dialog.show(getSupportActivity().getSupportFragmentManager(), "DeleteTaskDialog");
                    }

                    class DeleteTaskDialogFragment extends DialogsAlertDialogFragment {
                        /**
                         * Deletes the record, then takes back at most one dataSemaphore permit,
                         * waiting no more than 10 ms. The result of tryAcquire is ignored, so the
                         * delete stands whether or not a permit was there, and with no
                         * updatedSemaphore release the row goes away on the thread's next timeout
                         * pass, within about a second.
                         */
                        private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                daoMonitor.deleteData(data);
                                try {
                                    MainApplication.dataSemaphore.tryAcquire(10, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        @Override
                        protected void prepareBuilder(AlertDialog.Builder builder) {
                            builder.setTitle(R.string.delete_task);
                            builder.setMessage(R.string.delete_task_warning);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, doPositiveClick);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Row for a finished task: it shows the destination folder instead of progress and hides
         * the control and delete icons, so finished tasks cannot be toggled or deleted from here.
         */
        View getDoneView(final int position) {
            View view = LayoutInflater.inflate(getSupportActivity(), R.layout.upload_list_item);
            try {
                Resources res = getResources();
                ImageView itemFileIcon = (ImageView) view.findViewById(R.id.icon);
                TextView itemFileName = (TextView) view.findViewById(R.id.fileName);
                MeePoData data = uploadFileList.get(position);

                Drawable drawable = getItemThumbnail(data);
                if (drawable != null) {
                    itemFileIcon.setImageDrawable(drawable);
                } else {
                    itemFileIcon.setImageResource(MeePoUtils.getIconByName(data.getLocalPath()));
                }

                itemFileName.setText(MeePoUtils.getFileName(data.getLocalPath()));
                RelativeLayout headerLayout;

                // The first finished row carries the "uploaded" header.
                if (position == mRunCount) {
                    headerLayout = (RelativeLayout) view.findViewById(R.id.header_parent);
                    headerLayout.setVisibility(View.VISIBLE);
                    TextView header = (TextView) view.findViewById(R.id.header);
                    header.setText(res.getString(R.string.upload_file_uploaded));
                }

                TextView uploadStatus = (TextView) view.findViewById(R.id.uploadStatus);
                // A reserved group is shown under the my_home string, any other group by its name,
                // and a group that cannot be found leaves the name empty.
                Group group = LocalLoginSession.getInstance().getGroupById(data.getGroupId());
                String groupName = "";
                if (group != null) {
                    if (group.type == Group.Type.RESERVED) {
                        groupName = getResources().getString(R.string.my_home);
                    } else {
                        groupName = group.groupName;
                    }
                }
                String dir = MeePoUtils.getFileDir(data.getCloudPath());
                String tPath = "";
                // A root or empty cloud directory shows only the group name; any other directory
                // is joined after the group name with MeePoUtils.joinPath.
                if (dir.equals("/") || dir.equals("")) {
                    tPath = groupName;
                } else {
                    tPath = MeePoUtils.joinPath(groupName, dir);
                }

                uploadStatus.setText(String.format(res.getString(R.string.select_cloud_dir_upload), tPath));

                ImageView uploadControl = (ImageView) view.findViewById(R.id.upload_control);
                uploadControl.setVisibility(View.GONE);

                ImageView del = (ImageView) view.findViewById(R.id.iv_task_del);
                del.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers the onEvent methods below with mBus; the matching unregister is in
        // onDestroyView.
        mBus.register(this);
        // Built before onViewCreated starts the refresh thread, which calls loadUploadDatas on it
        // straight away.
        daoMonitor = new DaoMonitor(getActivity());
        return inflater.inflate(R.layout.fragment_upload_file);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.uploadlist);
        mNoFileView = (LinearLayout) view.findViewById(R.id.no_file_upload);
        LinearLayout uploadFile = (LinearLayout) view.findViewById(R.id.upload_file_btn);
        uploadFile.setOnClickListener(uploadFilesListener);
        LinearLayout uploadImg = (LinearLayout) view.findViewById(R.id.upload_img_btn);
        uploadImg.setOnClickListener(uploadImgListener);
        LinearLayout uploadTakeImg = (LinearLayout) view.findViewById(R.id.upload_take_img_btn);
        uploadTakeImg.setOnClickListener(uploadTakePhotoListener);
        LinearLayout uploadVideo = (LinearLayout) view.findViewById(R.id.upload_video_btn);
        uploadVideo.setOnClickListener(uploadVideoListener);

        mListAdapter = new Adapter();
        mListView.setAdapter(mListAdapter);

        // A new thread is started each time the view is created; the previous one ends once
        // onDestroyView clears its running flag.
        refreshDataThread = new RefreshDataThread();
        refreshDataThread.start();
    }



    private View.OnClickListener uploadImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getSupportActivity(), SelectAlbumActivity.class);
            UploadFragment.this.startActivity(intent);
        }
    };

    private View.OnClickListener uploadTakePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file goes under MainApplication.takePhotoPath with a millisecond name, and
            // mkdirs creates the folder if it is not there yet.
            capturedImage = System.currentTimeMillis() + ".jpg";
            File file = new File(MainApplication.takePhotoPath, capturedImage);
            file.getParentFile().mkdirs();

            // Kept in MainApplication because the capture result goes to the activity's
            // onActivityResult under Constants.RES_IMAGE_CAPTURE, not to this fragment, and that
            // handler needs the file.
            MainApplication.capturedPhotoFile = file;
            Uri capturedImageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
            intent.putExtra("return-data", true);
            getActivity().startActivityForResult(intent, Constants.RES_IMAGE_CAPTURE);
        }
    };

    private View.OnClickListener uploadVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getSupportActivity(), SelectVideoActivity.class);
            UploadFragment.this.startActivity(intent);
        }
    };

    private View.OnClickListener uploadFilesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getSupportActivity(), SelectFilesActivity.class);
            UploadFragment.this.startActivity(intent);
        }
    };

    /**
     * Does nothing once the fragment is detached. An empty list shows the placeholder and skips
     * the adapter refresh, since there are no rows to split.
     */
    void refreshUploadList() {
        if (isAdded()) {
            if (uploadFileList.size() == 0) {
                mNoFileView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mNoFileView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mListAdapter.refresh();
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Synchronized on the cache because thumbnails are put from the refresh thread while the UI
     * thread reads.
     */
    void putThumbnailToCache(String key, Drawable drawable) {
        synchronized (thumbnailCache) {
            thumbnailCache.put(key, drawable);
        }
    }

    Drawable getThumbnailFromCache(String key) {
        synchronized (thumbnailCache) {
            return thumbnailCache.get(key);
        }
    }

    /**
     * Only image and video paths get a thumbnail. The cache key is the same hash generateThumbnail
     * uses for the disk file name, and on a miss the path is queued, starting a new refresh thread
     * if the field is null.
     */
    public Drawable getItemThumbnail(MeePoData data) {
        Drawable drawable = null;
        if (MeePoUtils.isImage(data.getLocalPath()) || MeePoUtils.isVideo(data.getLocalPath())) {
            String key = MeePoUtils.sha256hash(data.getLocalPath());
            drawable = getThumbnailFromCache(key);
            if (drawable == null) {
                if (refreshDataThread == null) {
                    refreshDataThread = new RefreshDataThread();
                    refreshDataThread.start();
                }
                refreshDataThread.addThumbnailGenerateTask(data.getLocalPath());
            }
        }
        return drawable;
    }

    /**
     * Adds one waiting upload record per selected file, off the UI thread, and wakes the list once
     * at the end.
     */
    public void onEvent(UploadFilesEvent event) {
        class CreateUploadTask extends AsyncTask<Void, Void, String[]> {
            boolean changed = false;
            Context context;
            Object event;

            public CreateUploadTask(Context _context, Object _event) {
                context = _context;
                event = _event;
            }

            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected String[] doInBackground(Void... unused)
            {
                UploadFilesEvent e = (UploadFilesEvent) event;
                for (String fileName: e.selectedFiles) {
                    Log.e("hah", "onevent uploadfiles");
                    // The cloud path is the event's upload folder joined with the file's base
                    // name. The size comes from File.length, which gives 0 for a file that does
                    // not exist.
                    MeePoData uploadData = new MeePoData(null,
                            e.upLoadGroupID,
                            MeePoUtils.joinPath(e.uploadPath, MeePoUtils.getFileName(fileName)),
                            fileName,
                            0L,
                            new File(fileName).length(),
                            NetTask.ORIENTATION_UPLOAD,
                            false,
                            NetTask.STATUS_WAITING,
                            null,
                            false,
                            0L,
                            false
                    );
                    daoMonitor.addData(uploadData);
                    // One dataSemaphore permit per added record, so three selected files add three
                    // permits.
                    MainApplication.dataSemaphore.release();
                    changed = true;
                    Log.e("hah", e.upLoadGroupID + "  " + e.uploadPath + " " + MeePoUtils.getFileName(fileName) + " " + fileName);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String[] result)
            {
                // Runs on the UI thread after the loop; an empty selection leaves changed false,
                // so no refresh is triggered.
                if (changed) {
                    updatedSemaphore.release();
                }
            }
        }

        // Uses mListView's context, so this handler needs the view to have been created.
        new CreateUploadTask(mListView.getContext(), event).execute();
    }

    public void onEvent(MainActivity.PauseAllEvent event) {
        // After pausing, every pending dataSemaphore permit is drained so no queued signal is left
        // to start more work, then the list is woken to show the paused state.
        daoMonitor.pauseAllUpload();
        MainApplication.dataSemaphore.drainPermits();
        updatedSemaphore.release();
    }

    public void onEvent(MainActivity.DelHistoryEvent event) {
        // History records and the thumbnail folder are cleared. An IOException from cleanDirectory
        // is printed, and the list is still woken.
        daoMonitor.deleteUploadHistory();
        try {
            FileUtils.cleanDirectory(MainApplication.uploadThumbnailRootPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        updatedSemaphore.release();
    }

    @Override
    public void onDestroyView() {
        // Clearing running only ends the loop after its current pass, which may wait up to one
        // second on the semaphore first.
        super.onDestroyView();
        mBus.unregister(this);
        if (refreshDataThread != null) {
            refreshDataThread.running = false;
        }
    }

    /**
     * A finished task sorts after an unfinished one; when neither is finished, the larger id comes
     * first. Example: ids 3 running, 7 done and 5 running sort as 5, 3, 7.
     */
    public class DataComparator implements Comparator<MeePoData> {
        public int compare(MeePoData t1, MeePoData t2) {
            if (t1.getStatus() != t2.getStatus()) {
                if (t1.getStatus().shortValue() == NetTask.STATUS_DONE) {
                    return 1;
                } else if (t2.getStatus().shortValue() == NetTask.STATUS_DONE) {
                    return -1;
                }
            }
            return (int) (t2.getId() - t1.getId());
        }
    }

    private class RefreshDataThread extends Thread {
        List<MeePoData> tmpUploadFileList;
        public boolean running = true;
        /**
         * The UI thread adds to this list and the refresh thread removes from it, so both sides
         * lock on the list itself.
         */
        List<String> thumbnailsGenerateTaskList = new ArrayList<String>();

        /**
         * The same path can be queued more than once by repeated getView calls; generateThumbnail
         * reuses an existing PNG, so a repeat only reloads it into the cache.
         */
        public void addThumbnailGenerateTask(String localPath) {
            synchronized (thumbnailsGenerateTaskList) {
                thumbnailsGenerateTaskList.add(localPath);
            }
            updatedSemaphore.release();
        }

        /**
         * The sample size is chosen from the file's byte length, to keep the decoded bitmap small.
         * Example: a 1 MB file falls under 2 MB and gets inSampleSize 4, decoding at a quarter of
         * its width and height. Files of 64 MB or more get no thumbnail, and their rows keep the
         * type icon.
         */
        void generateImageThumbnail(String localPath, File thumbnailFile) {
            Bitmap original = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            File originalFile = new File(localPath);
            long fileLength = originalFile.length();
            if (fileLength < 128 * 1024) {
                options.inSampleSize = 1;
            } else if (fileLength < 512 * 1024) {
                options.inSampleSize = 2;
            } else if (fileLength < 2 * 1024 * 1024) {
                options.inSampleSize = 4;
            } else if (fileLength < 16 * 1024 * 1024) {
                options.inSampleSize = 8;
            } else if (fileLength < 64 * 1024 * 1024) {
                options.inSampleSize = 16;
            } else {
                return;
            }
            Log.e("UploadFragment","decoding file");
            // retry with a larger sample size on OOM, up to three times
            int oomTry = 0;
            // From inSampleSize 4 the attempts run at 4, 8, 16 and 32; a fourth OutOfMemoryError
            // leaves original null. Any other exception ends the loop at once with original null.
            while (true) {
                try {
                    original = tryToDecode(localPath, options);
                } catch (OutOfMemoryError e) {
                    if (++oomTry <= 3) {
                        options.inSampleSize = options.inSampleSize * 2;
                        continue;
                    }
                } catch (Exception e) {
                }
                break;
            }
            if (original != null) {
                // Scales and center-crops to 64x64. PNG is lossless, so the quality value of 85
                // passed below has no effect on the output.
                Bitmap thumbImage = ThumbnailUtils.extractThumbnail(original, 64, 64);
                try {
                    FileOutputStream fosThumb = new FileOutputStream(thumbnailFile);
                    try {
                        thumbImage.compress(Bitmap.CompressFormat.PNG, 85, fosThumb);
                        fosThumb.flush();
                    } finally {
                        fosThumb.close();
                    }

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Both bitmaps are recycled on this thread, since only the PNG file is needed
                // after this.
                original.recycle();
                thumbImage.recycle();
            }
        }

        void generateVideoThumbnail(String localPath, File thumbnailFile) {
            // MICRO_KIND asks MediaStore for its smallest video frame, which is then cropped to
            // the same 64x64 as image thumbnails.
            Bitmap original = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MICRO_KIND);
            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(original, 64, 64);
            try {
                FileOutputStream fosThumb = new FileOutputStream(thumbnailFile);
                try {
                    thumbImage.compress(Bitmap.CompressFormat.PNG, 85, fosThumb);
                    fosThumb.flush();
                } finally {
                    fosThumb.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            original.recycle();
            thumbImage.recycle();
        }

        /**
         * The PNG on disk is named by the path's hash under uploadThumbnailRootPath and reused
         * across runs. When generation fails no file exists, nothing is cached, and the next
         * getView queues the path again.
         */
        void generateThumbnail(String localPath) {
            String key = MeePoUtils.sha256hash(localPath);
            String fileName = key + ".png";
            File thumbnailFile = new File(MainApplication.uploadThumbnailRootPath.getAbsolutePath(), fileName);
            if (!thumbnailFile.exists()) {
                if (MeePoUtils.isImage(localPath))
                    generateImageThumbnail(localPath, thumbnailFile);
                if (MeePoUtils.isVideo(localPath))
                    generateVideoThumbnail(localPath, thumbnailFile);
            }

            if (thumbnailFile.exists()) {
                // The drawable goes into the memory cache under the same key getItemThumbnail
                // looks up.
                Drawable drawable = Drawable.createFromPath(thumbnailFile.getAbsolutePath());
                putThumbnailToCache(key, drawable);
            }
        }

        /**
         * Takes paths from the end of the list, so the newest request is done first. The lock is
         * held only while removing, so the UI thread can keep queuing while a file decodes.
         */
        public void generateThumbnails() {
            while (true) {
                String localPath;
                synchronized (thumbnailsGenerateTaskList) {
                    int size = thumbnailsGenerateTaskList.size();
                    if (size <= 0) {
                        break;
                    }

                    localPath = thumbnailsGenerateTaskList.remove(size - 1);
                }
                generateThumbnail(localPath);
            }
        }

        public Bitmap tryToDecode(String imagePath, BitmapFactory.Options option) {
            return  BitmapFactory.decodeFile(imagePath, option);
        }

        /**
         * Each pass waits up to one second for a permit, drains the rest so a burst of wakeups
         * costs one reload, and then reloads, sorts and builds thumbnails before the UI swap, so
         * the redraw finds new icons in the cache.
         */
        public void run() {
            while (running) {
                try {
                    updatedSemaphore.tryAcquire(1, TimeUnit.SECONDS);
                    updatedSemaphore.drainPermits();
                    tmpUploadFileList = daoMonitor.loadUploadDatas();
                    Collections.sort(tmpUploadFileList, new DataComparator());
                    generateThumbnails();
                    // A final local is needed for the Runnable to capture this pass's list.
                    final List<MeePoData> passList = tmpUploadFileList;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The list is swapped on the UI thread, so the adapter only sees a
                                // new list between draws. passList is this pass's sorted list, which
                                // a later pass no longer touches.
                                uploadFileList = passList;
                                refreshUploadList();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception in a pass is printed and the loop goes on with the next pass
                    // while running stays true.
                    e.printStackTrace();
                }
            }

        }
    }

}
