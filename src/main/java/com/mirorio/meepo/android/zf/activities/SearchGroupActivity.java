/*
 * Searches the server for groups that match the query submitted in the action bar, lists them and
 * lets the user open or join one. Submitting a query runs SearchGroupsTask from offset 0, and a
 * pull-to-refresh runs it from the current list size. The task keeps the first offset results,
 * appends the fetched block and marks each group whose id is in the session's group list as added.
 * Only onPostExecute, on success, swaps that list into searchGroupList, which the adapter reads
 * directly. onCreate reads the user, token and group list from the session and logs out if any of
 * them is missing.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.events.FinishEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.dialog.ShowGroupFragment;
import com.mirorio.meepo.android.zf.internal.Constants;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.models.MeePoSearchGroup;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.ErrorResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SearchGroupActivity extends Activity implements SearchView.OnQueryTextListener {

	PullToRefreshListView mListView;
	LinearLayout mNoGroup;
	LinearLayout mProgressBar;
	private User user;
	private String token;
	/**
	 * Groups the current session already belongs to, used only to set each search result's added
	 * flag.
	 */
	private GroupList groupList;
	/**
	 * Last submitted query; while it is empty a task sends no request and returns an empty list.
	 */
	String mQuery = "";
	private Adapter mListViewAdapter;

	/**
	 * Static so other screens can post a FinishEvent to close this one; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	public static final EventBus mBus = new EventBus();
	/**
	 * Replaced as a whole by SearchGroupsTask.onPostExecute, never edited in place, and read
	 * directly by Adapter.
	 */
	List<MeePoSearchGroup> searchGroupList = new ArrayList<MeePoSearchGroup>();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SearchView searchView = new SearchView(getSupportActionBarContext());
		searchView.setQueryHint(getResources().getString(R.string.search_group_hint));
		// Only a submitted query starts a search (onQueryTextChange does nothing).
		searchView.setOnQueryTextListener(this);
		menu.add("Search").setIcon(R.drawable.abs__ic_search).setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBus.register(this);
		setContentView(R.layout.activity_search_group);
		mListView = (PullToRefreshListView) findViewById(R.id.search_group_list);
		mNoGroup = (LinearLayout) findViewById(R.id.find_no_group);
		mListViewAdapter = new Adapter();
		mListView.setAdapter(mListViewAdapter);
		mQuery = "";
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Passing the current size as offset makes the next block append: with 20 groups
				// shown, the server is asked from 20 and groups 0 to 19 are kept.
				new SearchGroupsTask(mListView.getContext(), searchGroupList.size()).execute();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The pull-to-refresh header takes the first position
				position -= 1;
				if ((position >= 0) && (position < searchGroupList.size())) {
					MeePoSearchGroup searchGroup = searchGroupList.get(position);
					// Groups already joined open in ShowGroupActivity, and others open a join
					// dialog.
					if (searchGroup.added) {
						Intent intent = new Intent(SearchGroupActivity.this, ShowGroupActivity.class);
						intent.putStringArrayListExtra("SHOW_GROUP", searchGroup.toStringArray());
						SearchGroupActivity.this.startActivity(intent);
					} else {
						ShowGroupFragment dialog = new ShowGroupFragment();
						dialog.setGroup(searchGroup);
						dialog.show(getSupportFragmentManager(), "JoinGroupDialog");
					}
				}
			}
		});
		user = LocalLoginSession.getInstance().getCurrentUser();
		token = LocalLoginSession.getInstance().getCurrentToken();
		groupList = LocalLoginSession.getInstance().getCurrentGroupList();
		// groupList must be non-null because every search task looks up joined groups in it;
		// without a full session the screen warns, asks MainActivity to log out and closes.
		if ((user == null) || (token == null) || (groupList == null)) {
			Toast.makeText(mListView.getContext(), getString(R.string.logouted_warning), Toast.LENGTH_SHORT).show();
			MainActivity.mBus.post(new LogoutEvent());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBus.unregister(this);
	}

	/**
	 * An empty result shows the no-group panel instead of the list; otherwise the adapter is told
	 * that searchGroupList has been replaced.
	 */
	public void refreshBackground() {
		if (searchGroupList.size() == 0) {
			mNoGroup.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mNoGroup.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mQuery = query;
		// Offset 0 starts a fresh search, so earlier results are dropped when the task finishes.
		new SearchGroupsTask(this, 0).execute();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public void onEvent(FinishEvent event) {
		finish();
	}

	class SearchGroupsTask extends AsyncTask<Void, Void, String[]> {
		private ProgressDialog progressDialog;
		/**
		 * Zero means success; any other value keeps the old list and selects the error handling in
		 * onPostExecute.
		 */
		int errorCode = 0;
		private String errorMessage = null;
		private List<MeePoSearchGroup> tempGroupList = new ArrayList<MeePoSearchGroup>();
		private Context context;
		private int offset;

		public SearchGroupsTask(Context _context, int _offset) {
			context = _context;
			offset = _offset;
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable spinner blocks input until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.list_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Linear scan that returns the first group with an equal id, or null when none matches.
		 */
		Group getGroupById(String groupId, List<Group> groupList) {
			Group group = null;
			for (Group g : groupList) {
				if (g.groupId.equals(groupId)) {
					group = g;
					break;
				}
			}
			return group;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			if (!mQuery.equals("")) {
				AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
				asc.setToken(token);
				GroupList searchGroups = null;
				// Each failure branch records a code and a user message and leaves searchGroups
				// null, so nothing is appended.
				try {
					searchGroups = asc.searchGroups(mQuery, null, offset, Constants.GroupSearchBlock);
				} catch (MeePoIOException e) {
					errorCode = e.getErrorCode();
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
				} catch (MeePoServerException e) {
					errorCode = e.getErrorCode();
					errorMessage = e.getUserMessage();
				} catch (Exception e) {
					errorCode = MeePoIOException.UNKNOWN_ERROR;
					errorMessage = getString(R.string.network_error);
				}
				if (offset != 0) {
					// Keeps the groups already shown below the offset, so with offset 20 entries 0
					// to 19 come first in the new list.
					tempGroupList = new ArrayList<MeePoSearchGroup>(searchGroupList.subList(0, offset));
				}
				if (searchGroups != null) {
					// Iterates searchGroups.count entries, so that count must not exceed the size
					// of its groupList.
					for (int i = 0; i < searchGroups.count; ++i) {
						Group g = searchGroups.groupList.get(i);
						MeePoSearchGroup tempSearchGroup = new MeePoSearchGroup(g.groupId, g.groupName, g.description,
								g.type, MeePoUtils.tagsToString(g.tags));
						tempSearchGroup.added = (getGroupById(tempSearchGroup.id, groupList.groupList) != null);
						tempGroupList.add(tempSearchGroup);
					}
				}
			}
			// The outcome travels in errorCode, errorMessage and tempGroupList rather than in the
			// return value.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Stops the pull-to-refresh animation whether the search succeeded or failed.
			mListView.onRefreshComplete();
			progressDialog.dismiss();
			if (errorCode == 0) {
				searchGroupList = tempGroupList;
				refreshBackground();
			} else {
				if (errorMessage != null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				}
				// An invalid token ends the session as well as showing the message.
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					MainActivity.mBus.post(new LogoutEvent());
					finish();
				}
			}
		}
	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchGroupList.size();
		}

		@Override
		public MeePoSearchGroup getItem(int i) {
			return searchGroupList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			view = LayoutInflater.inflate(getSupportActionBarContext(), R.layout.search_group_list_item);
			MeePoSearchGroup searchGroup = searchGroupList.get(i);
			TextView groupNameTextView = (TextView) view.findViewById(R.id.groupName);
			TextView groupDescriptionTextView = (TextView) view.findViewById(R.id.groupDescription);
			groupNameTextView.setText(searchGroup.name);
			groupDescriptionTextView.setText(searchGroup.description);
			// The added marker keeps its layout visibility for joined groups and is hidden
			// otherwise.
			if (!searchGroup.added) {
				TextView groupAddedTextView = (TextView) view.findViewById(R.id.tv_group_added);
				groupAddedTextView.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
