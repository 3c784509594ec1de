/*
 * Lets the user browse cloud groups and their folders and pick one as a destination, then reports
 * the choice as a ChooseFolderEvent. Navigation runs through ListPathTask. Start-up, each tap and
 * each pull-to-refresh starts one task. The task builds either the group list (empty group id) or
 * a folder's subfolders, reading local caches unless renew is set. On success it swaps the built
 * list into currentFolderList, which Adapter renders. currentPath and currentGroupId change only
 * at start-up and in that success step. MakeDirTask creates a folder at the current location and
 * then starts a renewing ListPathTask so the new folder appears.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.CloudFileFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.TextPickerFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.metaservice.MetaTreeNode;
import com.mirorio.meepo.android.zf.models.FileListItem;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.ErrorResponse;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class ChooseFolderActivity extends Activity {

    private Button mNewFolderButton;
    private Button mOkButton;
    private PullToRefreshListView mListView;
    private Adapter mListViewAdapter;
    /**
     * Path inside currentGroupId of the listing on screen; it is ignored while currentGroupId is
     * the empty string.
     */
    private String currentPath;
    /**
     * An empty string here means the screen shows the list of groups rather than a folder inside
     * one group.
     */
    private String currentGroupId;
    /**
     * Rows read by Adapter; replaced as a whole by ListPathTask.onPostExecute rather than edited
     * in place.
     */
    private List<FileListItem> currentFolderList = new ArrayList<FileListItem>();
    /**
     * When true, a group's root folder also gets an "up" row that leads back to the group list.
     */
    private boolean upToRoot;
    /**
     * Local cache of directory listings, read and written by ListPathTask.refreshDirectory.
     */
    private DaoMonitor daoMonitor;
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action-bar up arrow closes the screen without posting any ChooseFolderEvent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        daoMonitor = new DaoMonitor(this);
        setContentView(R.layout.activity_choose_folder);
        // Start location and options come from the launching intent; a missing UP_TO_ROOT extra
        // counts as false.
        currentPath = getIntent().getStringExtra("CUR_PATH");
        currentGroupId = getIntent().getStringExtra("CUR_GROUP_ID");
        upToRoot = getIntent().getBooleanExtra("UP_TO_ROOT", false);
        
        mNewFolderButton = (Button) findViewById(R.id.btn_new_folder);
        mOkButton = (Button) findViewById(R.id.bn_select_ok);
        mListView = (PullToRefreshListView) findViewById(R.id.choose_folder_list);
        // Pull-to-refresh reloads the shown location with renew set, so both caches are bypassed,
        // and it shows no progress dialog because the list header already shows progress.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new ListPathTask(mListView.getContext(), false, currentPath, currentGroupId, true).execute();
            }

        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header occupies position 0
                int realPosition = position - 1;
                if (realPosition >= 0 && realPosition < currentFolderList.size()) {
                    // Each row carries its own target group and path, so group rows, folder rows
                    // and the "up" row all navigate the same way.
                    new ListPathTask(mListView.getContext(), true, currentFolderList.get(realPosition).path, currentFolderList
                            .get(realPosition).groupId, false).execute();
                }
            }
            
        });
        mListViewAdapter = new Adapter();
        mListView.setAdapter(mListViewAdapter);
        
        // Initial load from the cache where possible, with a blocking progress dialog.
        new ListPathTask(mListView.getContext(), true, currentPath, currentGroupId, false).execute();
    }
    
    /**
     * Sets the action-bar subtitle from the current location: the group list, a group's root
     * (named after the group, or the home string for the reserved group), or the last path
     * segment.
     */
    public void setSubTitle() {
        // Calls equals on currentGroupId, so the field must be non-null here.
        if (currentGroupId.equals("")) {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.my_meepo));
        }
        else {
            if (currentPath.equals("/")) {
                Group group = LocalLoginSession.getInstance().getGroupById(currentGroupId);
                // If the group is not in the session, the subtitle is left unchanged.
                if (null != group) {
                    if (group.type == Group.Type.RESERVED) {
                        getSupportActionBar().setSubtitle(getResources().getString(R.string.my_home));
                    }
                    else
                        getSupportActionBar().setSubtitle(group.groupName);
                }
            }
            else {
                // String.split drops trailing empty strings, so "/a/b" gives ["", "a", "b"] and
                // "/a/" gives ["", "a"], and the subtitle is "b" or "a".
                String[] bits = currentPath.split("/");
                getSupportActionBar().setSubtitle(bits[bits.length - 1]);
            }
        }
    }
    
    /**
     * Button handler that asks for a folder name in a TextPickerFragment dialog and creates the
     * folder under currentPath.
     */
    public void newFolder(View v) {
        class NewFolderDialogFragment extends TextPickerFragment {

            private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is joined onto currentPath as it is when OK is pressed, and
                    // MakeDirTask reads currentGroupId when it runs.
                    new MakeDirTask(mListView.getContext(), MeePoUtils.joinPath(currentPath, mEditText.getText().toString())).execute();
                    // Hides the soft keyboard left open by the name field after the dialog closes.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                
            };
            
            @Override
            protected void prepareBuilder(AlertDialog.Builder builder) {
                builder.setTitle(R.string.new_folder);
                mEditText.setHint(getResources().getString(R.string.new_folder_hint));
                builder.setPositiveButton(android.R.string.ok, doPositiveClick); 
            }
            
        }
        NewFolderDialogFragment dialog = new NewFolderDialogFragment();
        dialog.show(getSupportFragmentManager(), "NewFolderDialog");
    }
    
    /**
     * Button handler that sends the current location to the screen named by the BUS_CLASS extra,
     * through that screen's static event bus.
     */
    @SuppressWarnings("unchecked")
    public void chooseFolder(View v) {
        // If the extra matches none of the classes checked below, no event is posted, but the
        // screen still finishes.
        Class<? extends Object> bus = (Class<? extends Object>) getIntent().getSerializableExtra("BUS_CLASS");
        if (bus == CloudFileFragment.class) {
            CloudFileFragment.mBus.post(new ChooseFolderEvent(currentGroupId, currentPath));
        }
        if (bus == SelectFilesActivity.class) {
            SelectFilesActivity.mBus.post(new ChooseFolderEvent(currentGroupId, currentPath));
        }
        if (bus == SelectImagesActivity.class) {
            SelectImagesActivity.mBus.post(new ChooseFolderEvent(currentGroupId, currentPath));
        }
        if (bus == SelectVideoActivity.class) {
            SelectVideoActivity.mBus.post(new ChooseFolderEvent(currentGroupId, currentPath));
        }
        if (bus == SettingsActivity.class) {
            SettingsActivity.mBus.post(new ChooseFolderEvent(currentGroupId, currentPath));
        }
        finish();
    }

    /**
     * Loads one location in the background and applies it on the UI thread. errorCode stays 0 on
     * success. Any other value means the result list is dropped and the error branch in
     * onPostExecute runs.
     */
    class ListPathTask extends AsyncTask<Void, Void, String[]> {

        private Context context;
        private ProgressDialog progressDialog;
        private String newPath;
        private String newGroupID;
        /**
         * Set for taps and the initial load; pull-to-refresh shows its own indicator instead.
         */
        boolean useProgressDialog;
        /**
         * When true, the cached group list and the cached directory listing are both skipped and
         * fetched again from the server.
         */
        boolean renew;
        int errorCode = 0;
        String errorMessage = null;
        /**
         * Built off the UI thread and handed to currentFolderList only when the task succeeds, so
         * a failed load leaves the old rows on screen.
         */
        private List<FileListItem> tempCurrentFileList = new ArrayList<FileListItem>();
        AccountServiceClient asc = null;
        MetaServiceClient msc = null;

        public ListPathTask(Context _context, boolean _useProgressDialog, String _newPath, String _newGroupID, boolean _renew) {
            context = _context;
            useProgressDialog = _useProgressDialog;
            newPath = _newPath;
            newGroupID = _newGroupID;
            renew = _renew;
        }

        @Override
        protected void onPreExecute() {
            if (useProgressDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getText(R.string.list_loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        
        /**
         * Fills tempCurrentFileList with the user's groups. It uses the session's cached group
         * list unless renew is set or that list is missing or empty. Otherwise it fetches user
         * info from the account service and saves it into the session, then reads the group list
         * from the session again.
         */
        void refreshGroup() {
            GroupList groupList = null;
            if (!renew) {
                groupList = LocalLoginSession.getInstance().getCurrentGroupList();
            }
            String token = LocalLoginSession.getInstance().getCurrentToken();
            if (null == token) {
                // A missing token gets the invalid-token code. onPostExecute turns it into a
                // logout and closes this screen.
                errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
                errorMessage = context.getString(R.string.invalid_token);
            } else {
                // An empty cached list is treated like a missing one, so the first visit after
                // login goes to the server.
                if (null == groupList || groupList.groupList.size() < 1 || renew) {
                    asc = new AccountServiceClient(MainApplication.api_host);
                    asc.setToken(token);
                    try {
                        UserInfo userInfo = asc.getUserInfo(null, 0, -1);
                        LocalLoginSession.getInstance().saveLoginSession(userInfo);
                        groupList = LocalLoginSession.getInstance().getCurrentGroupList();
                    } catch (MeePoServerException e) {
                        errorMessage = e.getUserMessage();
                        errorCode = e.getErrorCode();
                    } catch (MeePoIOException e) {
                        errorMessage = MeePoUtils.loadIOErrorString(e, context);
                        errorCode = e.getErrorCode();
                    } catch (Exception e) {
                        errorCode = MeePoIOException.UNKNOWN_ERROR;
                        errorMessage = getString(R.string.network_error);
                    }
                }
                // After a failed fetch without renew, a stale cached list can still be shown. With
                // renew the list stays null and nothing is built.
                if (null != groupList) {
                    group2FileListItem(groupList);
                }
            }
        }
        
        /**
         * Fills tempCurrentFileList with the subfolders of newPath. It reads from daoMonitor first
         * and calls the meta service only if the cache has nothing or renew is set. A fresh result
         * is written back to the cache.
         */
        void refreshDirectory() {
            MetaTreeNode node = null;
            if (!renew) {
                // Any failure while reading the cache leaves node null, which falls through to the
                // network fetch below.
                try {
                    node = daoMonitor.getCachedList(newGroupID, newPath);
                } catch (JsonParseException e) {
                } catch (JsonMappingException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
            if (null == node || renew) {

                Group group = LocalLoginSession.getInstance().getGroupById(newGroupID);
                // These two early returns leave errorCode at 0, so onPostExecute applies an empty
                // tempCurrentFileList as a success.
                if (null == group) {
                    return;
                }
                User user = LocalLoginSession.getInstance().getCurrentUser();
                if (null == user) {
                    return;
                }
                String token = LocalLoginSession.getInstance().getCurrentToken();
                if (null == token) {
                    errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
                    errorMessage = context.getString(R.string.invalid_token);
                    return;
                }
                msc = new MetaServiceClient(MainApplication.api_host, token);
                try {
                    Meta meta = msc.getMeta(newGroupID, newPath, true);
                    node = new MetaTreeNode();
                    node.metaList = meta.metaList;
                    node.path = meta.name;
                    // The cache is updated only after a successful fetch; on an exception node
                    // stays null and no rows are built.
                    daoMonitor.setCachedList(newGroupID, newPath, node);
                } catch (MeePoServerException e) {
                    errorMessage = e.getUserMessage();
                    errorCode = e.getErrorCode();
                } catch (MeePoIOException e) {
                    errorMessage = MeePoUtils.loadIOErrorString(e, context);
                    errorCode = e.getErrorCode();
                } catch (Exception e) {
                    errorCode = MeePoIOException.UNKNOWN_ERROR;
                    errorMessage = getString(R.string.network_error);
                }
            }
            if (null != node) {
                Meta2FileListItem(node);
            }
        }

        /**
         * Only groups with NORMAL status are listed. Each row points at the group's root "/", and
         * the reserved group is shown under the home string with the MySpace type.
         */
        private void group2FileListItem(GroupList groupList) {
            tempCurrentFileList.clear();
            Resources res = getResources();
            for (Group g : groupList.groupList) {
                if (g.status == Group.Status.NORMAL) {
                    FileListItem item = new FileListItem();
                    if (g.type == Group.Type.RESERVED) {
                        item.name = res.getString(R.string.my_home);
                        item.type = FileListItem.FileType.MySpace;
                    } else {
                        item.name = g.groupName;
                        item.type = FileListItem.FileType.Group;
                    }
                    item.groupId = g.groupId;
                    item.path = "/";
                    item.setIcon();
                    tempCurrentFileList.add(item);
                }
            }
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Calls equals on newGroupID, so callers must pass "" rather than null for the group
            // list.
            if (newGroupID.equals("")) {
                refreshGroup();
            } else {
                refreshDirectory();
            }
            return null;
        }
        
        /**
         * Builds rows for a folder listing: an optional "up" row first, then one row per directory
         * entry. Plain files are skipped because only a folder can be chosen.
         */
        private void Meta2FileListItem(MetaTreeNode node) {
            tempCurrentFileList.clear();
            Resources res = getResources();
            // At a group's root the "up" row appears only when upToRoot is set, and it leads to
            // the group list. Below the root it leads to MeePoUtils.getParent(newPath) in the same
            // group.
            if (!newPath.equals("/") || upToRoot) {
                FileListItem upper = new FileListItem();
                upper.name = res.getString(R.string.return_to_upper_floder);
                upper.type = FileListItem.FileType.Upper;
                if (newPath.equals("/")) {
                    // The path of this row stays unset, which refreshGroup does not read.
                    upper.groupId = "";
                }
                else {
                    upper.groupId = newGroupID;
                    upper.path = MeePoUtils.getParent(newPath);
                }
                upper.setIcon();
                tempCurrentFileList.add(upper);
            }
            for (Meta meta : node.metaList) {
                if (meta.isDir) {
                    FileListItem item = new FileListItem();
                    item.name = meta.name;
                    item.groupId = newGroupID;
                    // The child path is built from newPath, e.g. newPath "/docs" and name "a" give
                    // joinPath("/docs", "a").
                    item.path = MeePoUtils.joinPath(newPath, item.name);
                    item.type = FileListItem.FileType.Folder;
                    item.setIcon();
                    tempCurrentFileList.add(item);
                }
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Ends the pull-to-refresh animation whether or not this task was started by a pull.
            mListView.onRefreshComplete();
            // New-folder and OK buttons follow the target level: at the group list there is no
            // folder to create in or to choose.
            if (newGroupID.equals("")) {
                mNewFolderButton.setEnabled(false);
                mOkButton.setEnabled(false);
            }
            else {
                mNewFolderButton.setEnabled(true);
                mOkButton.setEnabled(true);
            }
            if (useProgressDialog) {
                progressDialog.dismiss();
            }
            // Only on success do the location fields move to the new target, so the subtitle and
            // rows change together.
            if (errorCode == 0) {
                currentPath = newPath;
                currentGroupId = newGroupID;
                setSubTitle();
                currentFolderList = tempCurrentFileList;
                mListViewAdapter.notifyDataSetChanged();
            } else {
                if (errorMessage != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
                // A lost or rejected token logs the user out through MainActivity's bus and closes
                // this screen.
                if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
                    MainActivity.mBus.post(new LogoutEvent());
                    finish();
                } else {
                    if (errorCode == ErrorResponse.ERROR_ENTRY_NOT_EXISTS) {
                        // Compares with == against the current fields. Refreshes of the shown
                        // folder pass those same field values in, while taps pass paths taken from
                        // rows.
                        if (newPath == currentPath && newGroupID == currentGroupId) {
                            Toast.makeText(mListView.getContext(), context.getString(R.string.deleted_folder_warning), Toast.LENGTH_SHORT).show();
                            // The shown folder is gone: fall back to the group list when upToRoot
                            // is set, otherwise to the group's root, reading from the cache.
                            if (upToRoot)
                                new ListPathTask(mListView.getContext(), true, "", "", false).execute();
                            else
                                new ListPathTask(mListView.getContext(), true, "/", currentGroupId, false).execute();
                        }
                        else {
                            // A tapped folder is missing: stay where we are and reload the current
                            // folder from the server, so the stale row goes away.
                            Toast.makeText(mListView.getContext(), context.getString(R.string.inexistent_folder_warning), Toast.LENGTH_SHORT).show();
                            new ListPathTask(mListView.getContext(), true, currentPath, currentGroupId, true).execute();
                        }
                    }
                    // The group is gone: reload the group list from the server.
                    if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
                        new ListPathTask(mListView.getContext(), true, "", "", true).execute();
                    }
                }
            }
        }
        
    }
    
    /**
     * Renders currentFolderList as rows with an icon and a name; getCount follows that list, so
     * its contents must change only on the UI thread.
     */
    public class Adapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return currentFolderList.size();
        }

        @Override
        public FileListItem getItem(int position) {
            // Positions past the end give null instead of throwing.
            return position < currentFolderList.size() ? currentFolderList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and does not reuse convertView.
            View view = LayoutInflater.inflate(getApplicationContext(), R.layout.cloud_file_item);
            ImageView itemFileIcon = (ImageView) view.findViewById(R.id.file_type_icon);
            TextView itemFileName = (TextView) view.findViewById(R.id.cloud_file_item_filename);
            FileListItem fileItem = currentFolderList.get(position);
            itemFileIcon.setImageResource(fileItem.icon);
            itemFileName.setText(fileItem.name);
            RelativeLayout leftLayout = (RelativeLayout) view.findViewById(R.id.leftLayout);
            // The left-hand area of the shared cloud_file_item layout is hidden, as this list only
            // navigates.
            leftLayout.setVisibility(View.GONE);
            return view;
        }
        
    }
    
    /**
     * Creates one folder at path in the current group behind a blocking progress dialog, then
     * reloads the shown folder on success or recovers on known errors.
     */
    class MakeDirTask extends AsyncTask<Void, Void, String[]> {

        String path;
        private Context context;
        private ProgressDialog progressDialog;
        int errorCode = 0;
        String errorMessage = null;

        public MakeDirTask(Context _context, String _path) {
            context = _context;
            path = _path;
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
            // The group must still be in the login session; otherwise this is reported as a
            // missing group without calling the server.
            Group group = LocalLoginSession.getInstance().getGroupById(currentGroupId);
            if (null == group) {
                errorCode = ErrorResponse.ERROR_GROUP_NOT_EXISTS;
                errorMessage = context.getString(R.string.no_such_group);
            } else {
                String token = LocalLoginSession.getInstance().getCurrentToken();
                if (null == token) {
                    errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
                    errorMessage = context.getString(R.string.invalid_token);
                } else {
                    MetaServiceClient msc = new MetaServiceClient(MainApplication.api_host, token);
                    try {
                        // currentGroupId is read at run time, so it is the group on screen when
                        // the task starts.
                        msc.createFolder(currentGroupId, path);
                    } catch (MeePoIOException e) {
                        errorMessage = MeePoUtils.loadIOErrorString(e, context);
                        errorCode = e.getErrorCode();
                    } catch (MeePoServerException e) {
                        errorMessage = e.getUserMessage();
                        errorCode = e.getErrorCode();
                    } catch (Exception e) {
                        errorCode = MeePoIOException.UNKNOWN_ERROR;
                        errorMessage = getString(R.string.network_error);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            progressDialog.dismiss();
            if (errorCode == 0) {
                // Reloads with renew set, because the cached listing does not contain the new
                // folder yet.
                new ListPathTask(context, true, currentPath, currentGroupId, true).execute();
            }
            else {
                if (errorMessage != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
                if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
                    MainActivity.mBus.post(new LogoutEvent());
                    finish();
                }
                // The parent folder is gone, so the list falls back to the group's root, reading
                // from the cache.
                if (errorCode == ErrorResponse.ERROR_ENTRY_NOT_EXISTS) {
                    new ListPathTask(mListView.getContext(), true, "/", currentGroupId, false).execute();
                }
                // A missing group shows a second toast after the error message and closes the
                // screen.
                if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
                    Toast.makeText(mListView.getContext(), getString(R.string.group_quited_waring), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
        
    }

}
