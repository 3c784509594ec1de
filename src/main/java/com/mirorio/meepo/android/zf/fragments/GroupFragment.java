/*
 * Shows the signed-in user's groups as a pull-to-refresh list and runs the group actions: create,
 * join, quit and disband. Background tasks read the group list from the local session or fetch it
 * from the account service. They drop reserved groups, sort the rest into three sections and count
 * the first two sections; only then is the result handed to the UI thread, where it replaces the
 * shared list and counters that the adapter reads. Create and join requests arrive as events on
 * the fragment's own bus, which is registered while the view exists. Each completed operation
 * reloads the list from the server and posts a group-change event to the cloud file screen.
 */
package com.mirorio.meepo.android.zf.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.GroupType;
import com.mirorio.meepo.android.zf.accountservice.JoinGroupRequestBody;
import com.mirorio.meepo.android.zf.accountservice.Relation;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.activities.SearchGroupActivity;
import com.mirorio.meepo.android.zf.activities.ShowGroupActivity;
import com.mirorio.meepo.android.zf.events.CreateGroupEvent;
import com.mirorio.meepo.android.zf.events.GroupChangeEvent;
import com.mirorio.meepo.android.zf.events.JoinGroupEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.dialog.CreateGroupFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.models.MeePoSearchGroup;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.ErrorResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class GroupFragment extends Fragment {
	private PullToRefreshListView mListView;
	private LinearLayout mNoGroupView;
	/**
	 * Read by the adapter and replaced as a whole in ListGroupTask.onPostExecute, so the list is
	 * never changed while a background task is still building the next one.
	 */
	private ArrayList<Group> groupList = new ArrayList<Group>();
	/**
	 * Length of the leading run of groupList entries whose status is NORMAL and whose relation is
	 * not BLOCKED; only these rows get a delete button.
	 */
	private int mAuditedCount = 0;
	/**
	 * Length of the run right after the audited run whose status is not NORMAL; any rows after
	 * both runs have NORMAL status and a BLOCKED relation.
	 */
	private int mUnderCreateCount = 0;
	Adapter mListAdapter;
	ProgressDialog progressDialogForListGroup = null;
	/**
	 * Tracks whether progressDialogForListGroup is on screen, so repeated show or hide calls from
	 * overlapping list tasks do nothing.
	 */
	boolean shown = false;

	public GroupFragment() {
		Log.e("GroupFragment", "constructor" + hashCode());
	}

	/**
	 * A separate bus instance rather than the library default, so only events posted to
	 * GroupFragment.mBus reach the onEvent handlers below.
	 */
	public static final EventBus mBus = new EventBus();

	@Override
	public View onCreateView(org.holoeverywhere.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroyView, so create and join events are handled
		// only while the view exists.
		mBus.register(this);
		return inflater.inflate(R.layout.fragment_group);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (PullToRefreshListView) view.findViewById(R.id.grouplist);
		mNoGroupView = (LinearLayout) view.findViewById(R.id.no_group);

		LinearLayout createGroup = (LinearLayout) view
				.findViewById(R.id.create_group_btn);
		createGroup.setOnClickListener(createGroupListener);

		LinearLayout joinGroup = (LinearLayout) view
				.findViewById(R.id.join_group_btn);
		joinGroup.setOnClickListener(joinGroupListener);

		// A pull refresh skips the blocking dialog and forces a server fetch (renew = true).
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						new ListGroupTask(mListView.getContext(), false, true)
								.execute();
					}

				});

		mListAdapter = new Adapter();
		mListView.setAdapter(mListAdapter);

		Log.e("GroupFragment", "onViewCreated!!!" + hashCode());

		// The first load shows the dialog and may use the cached group list from the local
		// session, contacting the server only if that cache is missing or empty.
		new ListGroupTask(mListView.getContext(), true, false).execute();
		Log.e("GroupFragment", "groupTaskListed");
	}

	/**
	 * Builds rows straight from groupList and uses mAuditedCount and mUnderCreateCount to decide
	 * where section headers appear and which rows can be deleted.
	 */
	public class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Group getItem(int position) {
			return groupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh row, so headers and the delete button start in their
			// layout defaults and only get switched on below.
			View view = LayoutInflater.inflate(getSupportActivity(),
					R.layout.group_list_item);

			try {
				View del;
				Resources res = getResources();
				Group group = groupList.get(position);
				ImageView itemGroupIcon = (ImageView) view
						.findViewById(R.id.icon);
				TextView itemGroupName = (TextView) view
						.findViewById(R.id.groupName);
				TextView itemGroupIdentity = (TextView) view
						.findViewById(R.id.member_position);
				itemGroupName.setText(group.groupName);
				itemGroupIcon.setImageResource(R.drawable.group);
				// Any position other than administrator, owner or member is shown with the
				// blocked-member label.
				if (group.relation.position == Relation.Position.ADMINISTRATOR)
					itemGroupIdentity.setText(res.getString(R.string.admin));
				else if (group.relation.position == Relation.Position.OWNER)
					itemGroupIdentity.setText(res.getString(R.string.owner));
				else if (group.relation.position == Relation.Position.MEMBER)
					itemGroupIdentity.setText(res.getString(R.string.member));
				else
					itemGroupIdentity.setText(res
							.getString(R.string.blocked_member));
				// Headers are set in order, so a later one overwrites an earlier one on the same
				// row. Example: with 3 audited and 2 under-creation groups in a list of 6, headers
				// appear at rows 0, 3 and 5. With 0 audited and 0 under-creation groups, row 0
				// ends up with the joining header.
				if (position == 0) {
					RelativeLayout pRelativeLayout = (RelativeLayout) view
							.findViewById(R.id.header_parent);
					pRelativeLayout.setVisibility(View.VISIBLE);
					TextView header = (TextView) view.findViewById(R.id.header);
					header.setText(res.getString(R.string.attended_group_text));
				}

				// The creating header is only placed when that section is non-empty; otherwise
				// position mAuditedCount would belong to the next section.
				if ((mUnderCreateCount > 0) && (position == mAuditedCount)) {
					RelativeLayout pRelativeLayout = (RelativeLayout) view
							.findViewById(R.id.header_parent);
					pRelativeLayout.setVisibility(View.VISIBLE);
					TextView header = (TextView) view.findViewById(R.id.header);
					header.setText(res.getString(R.string.creating_group_text));
				}
				if (position == (mAuditedCount + mUnderCreateCount)) {
					RelativeLayout pRelativeLayout = (RelativeLayout) view
							.findViewById(R.id.header_parent);
					pRelativeLayout.setVisibility(View.VISIBLE);
					TextView header = (TextView) view.findViewById(R.id.header);
					header.setText(res.getString(R.string.joining_group_text));
				}

				RelativeLayout rl = (RelativeLayout) view
						.findViewById(R.id.itemLayout);
				// The row position is stored as a string tag, and the click handler parses it
				// back. That handler checks the position against the current list size, because
				// the list may have been replaced since the row was built.
				rl.setTag(Integer.toString(position));
				rl.setFocusable(false);
				rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int pos = Integer.parseInt((String) v.getTag());
						if (pos < 0 || pos >= groupList.size())
							return;
						Group g = groupList.get(pos);

						Intent intent = new Intent(getSupportActivity(),
								ShowGroupActivity.class);
						ArrayList<String> strArray = new MeePoSearchGroup(
								g.groupId, g.groupName, g.description,
								g.type, MeePoUtils.tagsToString(g.tags))
								.toStringArray();
						intent.putStringArrayListExtra("SHOW_GROUP", strArray);
						startActivity(intent);
					}

				});
				// Only rows in the leading audited run can be deleted or left.
				if (position < mAuditedCount) {
					del = view.findViewById(R.id.iv_group_del);
					del.setVisibility(View.VISIBLE);
					del.setTag(Integer.toString(position));
					del.setFocusable(false);
					del.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked position is kept in a static field on MainApplication,
							// because the dialog class and its button handler read it later rather
							// than receiving it as an argument.
							MainApplication.groupPositionClicked = Integer.parseInt((String) v
									.getTag());
							if (MainApplication.groupPositionClicked < 0
									|| MainApplication.groupPositionClicked >= mAuditedCount)
								return;

							DeleteGroupDialogFragment dialog = new DeleteGroupDialogFragment();
							dialog.show(getSupportActivity()
									.getSupportFragmentManager(),
									"DeleteGroupDialog");
						}

						// The same dialog serves both cases: an owner is asked to disband the
						// group, and anyone else is asked to leave it.
						class DeleteGroupDialogFragment extends
								DialogsAlertDialogFragment {

							private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The owner check is made again when OK is pressed, which
									// picks the request flag: true disbands the group and false
									// quits it.
									if (groupList.get(MainApplication.groupPositionClicked).relation.position == Relation.Position.OWNER) {
										class DisbandGroupTask extends
												GroupOperateTask {

											public DisbandGroupTask(
													Context _context,
													Object _event) {
												super(_context, _event);
											}

											@Override
											protected void operate()
													throws MeePoIOException,
													MeePoServerException {
												String targetGroupId = (String) event;
												AccountServiceClient asc = new AccountServiceClient(
														MainApplication.api_host);
												asc.setToken(token);
												// Only after the server call returns without
												// throwing is the group removed from the local
												// session and the change broadcast. A failure skips
												// both, and GroupOperateTask turns it into a toast.
												asc.quitGroup(targetGroupId,
														true);
												LocalLoginSession
														.getInstance()
														.removeGroupById(
																targetGroupId);
												CloudFileFragment.mBus.post(new GroupChangeEvent());
											}
										}
										new DisbandGroupTask(
												mListView.getContext(),
												groupList
														.get(MainApplication.groupPositionClicked).groupId)
												.execute();
									} else {
										class QuitGroupTask extends
												GroupOperateTask {

											public QuitGroupTask(
													Context _context,
													Object _event) {
												super(_context, _event);
											}

											@Override
											protected void operate()
													throws MeePoIOException,
													MeePoServerException {
												String targetGroupId = (String) event;
												AccountServiceClient asc = new AccountServiceClient(
														MainApplication.api_host);
												asc.setToken(token);
												// Same sequence as the disband task, but the request
												// is sent with false.
												asc.quitGroup(targetGroupId,
														false);
												LocalLoginSession
														.getInstance()
														.removeGroupById(
																targetGroupId);
												CloudFileFragment.mBus.post(new GroupChangeEvent());

											}
										}
										new QuitGroupTask(
												mListView.getContext(),
												groupList
														.get(MainApplication.groupPositionClicked).groupId)
												.execute();
									}
								}
							};

							@Override
							protected void prepareBuilder(AlertDialog.Builder builder) {
								// Title and message are chosen with the same owner check used by
								// the OK handler, so the dialog text matches the action it will
								// take.
								if (groupList.get(MainApplication.groupPositionClicked).relation.position == Relation.Position.OWNER) {
									builder.setTitle(R.string.delete_group);

									builder.setMessage(R.string.delete_group_warning);
								} else {
									builder.setTitle(R.string.leave_group);

									builder.setMessage(R.string.leave_group_warning);
								}
								builder.setNegativeButton(
										android.R.string.cancel, null);
								builder.setPositiveButton(
										android.R.string.ok,
										doPositiveClick);
							}
						}
					});
				}
			} catch (Exception e) {
			}
			return view;
		}
	}

	/**
	 * Template for one group operation. It shows a modal spinner, reads the login token, and runs
	 * the subclass's operate() on the background thread. Any exception is stored as an errorCode
	 * and message, which are reported on the UI thread. The result type is never used, because
	 * doInBackground always returns null.
	 */
	abstract class GroupOperateTask extends AsyncTask<Void, Void, String[]> {
		protected ProgressDialog progressDialog;
		int errorCode;
		String errorMessage = "";
		protected Context context;
		String token;
		/**
		 * Whatever the subclass needs: a group id string for quit and disband, or the event object
		 * for create and join.
		 */
		Object event;

		public GroupOperateTask(Context _context, Object _event) {
			context = _context;
			event = _event;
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
			// The token is kept in a field so operate() can set it on its client; a null token
			// stops the task before any request is made.
			token = LocalLoginSession.getInstance().getCurrentToken();
			if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = getString(R.string.logouted_warning);
				return null;
			}
			try {
				operate();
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
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			// errorCode is only set on failure, so zero means operate() finished. Success triggers
			// a reload from the server with the dialog shown.
			if (errorCode == 0) {
				new ListGroupTask(context, true, true).execute();
			} else {
				if (errorMessage != null)
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					MainActivity.mBus.post(new LogoutEvent());
				}
				// If the group is already gone on the server, the list is reloaded anyway so the
				// stale row disappears.
				if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
					new ListGroupTask(context, true, true).execute();
				}
			}
		}

		protected abstract void operate() throws MeePoIOException,
				MeePoServerException;
	}

	/**
	 * Loads the group list on a background thread, then filters, sorts and counts it. Results sit
	 * in the tmp fields and tempGroupList until onPostExecute copies them into the fragment on the
	 * UI thread.
	 */
	class ListGroupTask extends AsyncTask<Void, Void, String[]> {

		int errorCode = 0;
		String errorMessage = null;
		int tmpAuditedCount = 0;
		int tmpUnderCreateCount = 0;

		/**
		 * Each task owns a new list, which becomes the fragment's groupList on success, so two
		 * overlapping tasks never write to the same list.
		 */
		private ArrayList<Group> tempGroupList = new ArrayList<Group>();
		private Context context;
		boolean useProgressDialog;
		boolean renew;

		public ListGroupTask(Context _context, boolean _useProgressDialog,
				boolean _renew) {
			context = _context;
			useProgressDialog = _useProgressDialog;
			renew = _renew;
		}

		@Override
		protected void onPreExecute() {
			if (useProgressDialog)
				showProgressDialogForListGroup();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String token = LocalLoginSession.getInstance().getCurrentToken();
			if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = getString(R.string.logouted_warning);
				return null;
			}
			GroupList retGroupList = null;
			UserInfo userInfo = null;
			// Without renew, the cached list from the local session is tried first.
			if (!renew)
				retGroupList = LocalLoginSession.getInstance()
						.getCurrentGroupList();
			// A missing cache, a cache with count below 1, or renew = true all lead to fetching
			// the user info from the server.
			if (retGroupList == null || retGroupList.count < 1 || renew) {
				AccountServiceClient asc = new AccountServiceClient(
						MainApplication.api_host);
				asc.setToken(token);
				try {
					userInfo = asc.getUserInfo(null, 0, -1);
					// The fetched user info is saved into the local session, which refreshes the
					// cache that later non-renew loads read.
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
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
				if (userInfo != null)
					retGroupList = userInfo.groups;
			}

			// If the fetch failed and there was no cache, nothing is built. The errorCode set
			// above makes onPostExecute skip the update and report the error.
			if (retGroupList != null) {
				tempGroupList.clear();
				for (Group group : retGroupList.groupList) {
					// Reserved-type groups are never shown or counted.
					if (group.type != Group.Type.RESERVED)
						tempGroupList.add(group);
				}
				// After sorting, groups form three contiguous runs: normal and not blocked, then
				// non-NORMAL status, then the rest. The two loops below measure the first two
				// runs.
				Collections.sort(tempGroupList, new groupComparator());
				tmpAuditedCount = 0;
				// Example: for sorted groups [normal, normal, creating, blocked], this loop stops
				// at 2 and the next loop counts 1, giving headers at rows 0, 2 and 3.
				while (tmpAuditedCount < tempGroupList.size()
						&& normalGroup(tempGroupList.get(tmpAuditedCount))) {
					tmpAuditedCount++;
				}
				tmpUnderCreateCount = 0;
				while (tmpUnderCreateCount + tmpAuditedCount < tempGroupList
						.size()
						&& underCreateGroup(tempGroupList
								.get(tmpUnderCreateCount + tmpAuditedCount))) {
					tmpUnderCreateCount++;
				}
			} else {
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Always ends the pull-to-refresh animation, whether or not the load succeeded.
			mListView.onRefreshComplete();
			if (useProgressDialog)
				hideProgressDialogForListGroup();
			if (errorCode == 0) {
				mAuditedCount = tmpAuditedCount;
				mUnderCreateCount = tmpUnderCreateCount;
				// The counts and the list are assigned together before notifying the adapter, so
				// header positions always match the list being shown.
				groupList = tempGroupList;
				groupListRefresh();
				// Only server reloads tell the cloud file screen that groups may have changed; a
				// load from the cache does not.
				if (renew)
					CloudFileFragment.mBus.post(new GroupChangeEvent());
			} else {
				if (errorMessage != null)
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					MainActivity.mBus.post(new LogoutEvent());
				}

			}

		}
	}

	void groupListRefresh() {
		// A task can finish after the fragment has left its activity. In that case the views are
		// not touched.
		if (!isAdded()) {
			return;
		}
		if ((groupList == null) || (groupList.size() == 0)) {
			mNoGroupView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mNoGroupView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListAdapter.notifyDataSetChanged();
		}
	}

	boolean normalGroup(Group g) {
		// Blocked relations are excluded even when the status is NORMAL, which pushes those groups
		// into the last section.
		return (g.status == Group.Status.NORMAL && g.relation.position != Relation.Position.BLOCKED);
	}

	/**
	 * Never overlaps normalGroup, which requires status 0.
	 */
	boolean underCreateGroup(Group g) {
		// Any group that is neither normal nor under creation is therefore NORMAL status with a
		// BLOCKED relation.
		return (g.status != Group.Status.NORMAL);
	}

	private View.OnClickListener createGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Group types are fetched once and cached app-wide in
			// MainApplication.constantsGroupTypes. Later clicks open the create dialog at once.
			if (MainApplication.constantsGroupTypes != null) {
				CreateGroupFragment dialog = new CreateGroupFragment();
				dialog.show(getSupportActivity().getSupportFragmentManager(),
						"CreateGroup");
			} else {
				class LoadGroupTypeTask extends
						AsyncTask<Void, Void, Void> {

					protected ProgressDialog progressDialog;
					protected GroupType[] groupTypes = null;
					int errorCode = 0;
					String errorMessage = null;

					public LoadGroupTypeTask(Context c) {
						context = c;
					}

					Context context;

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(context);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog
								.setMessage(getText(R.string.loading_group_types));
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						AccountServiceClient asc = MainApplication
								.getAccountServiceClientInstance();
						if (asc == null) {
							// A missing shared client is reported with code -1, which is not zero,
							// so the dialog does not open.
							errorCode = -1;
							errorMessage = context
									.getString(R.string.invalid_token);
							return null;
						}
						try {
							groupTypes = asc.groupTypesList();
						} catch (MeePoIOException e) {
							errorCode = e.getErrorCode();
							errorMessage = MeePoUtils.loadIOErrorString(e, context);
							e.printStackTrace();
						} catch (MeePoServerException e) {
							errorCode = e.getErrorCode();
							errorMessage = e.getUserMessage();
							e.printStackTrace();
						} catch (Exception e) {
							errorCode = MeePoIOException.UNKNOWN_ERROR;
							errorMessage = getString(R.string.network_error);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						progressDialog.dismiss();
						if (errorMessage != null)
							Toast.makeText(context, errorMessage,
									Toast.LENGTH_SHORT).show();
						if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
							MainActivity.mBus.post(new LogoutEvent());
						}
						// The types are cached only on success, so a failed load is retried on the
						// next click.
						if (errorCode == 0) {
							MainApplication.constantsGroupTypes = groupTypes;
							CreateGroupFragment dialog = new CreateGroupFragment();
							dialog.show(getSupportActivity()
									.getSupportFragmentManager(),
									"CreateGroup");
						}
					}
				}

				new LoadGroupTypeTask(getSupportActivity()).execute();
			}
		}
	};

	private View.OnClickListener joinGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getSupportActivity(),
					SearchGroupActivity.class);
			startActivity(intent);

		}
	};

	/**
	 * Orders groups normal first, then under-creation, then the rest, which gives the three runs
	 * that ListGroupTask counts. Normal groups are ordered by the integer difference of their
	 * relation positions and then by name; the other two sections are ordered by name only.
	 * Example: a normal member group named "b" comes before an under-creation group named "a",
	 * because the section decides before the name.
	 */
	public class groupComparator implements Comparator<Group> {
		public int compare(Group g1, Group g2) {
			if (normalGroup(g1)) {
				if (!normalGroup(g2))
					return -1;
				else if (g1.relation.position != g2.relation.position)
					return g1.relation.position - g2.relation.position;
				else
					return g1.groupName.compareTo(g2.groupName);

			} else {
				// At this point g1 is not normal, so a normal g2 always sorts first.
				if (normalGroup(g2))
					return 1;
				else if (underCreateGroup(g1)) {
					if (!underCreateGroup(g2))
						return -1;
					else
						return g1.groupName.compareTo(g2.groupName);
				} else {
					if (underCreateGroup(g2))
						return 1;
					else
						return g1.groupName.compareTo(g2.groupName);
				}
			}
		}
	}

	/**
	 * Built against the current activity, which is why dismissProgressDialogForListGroup drops the
	 * instance: the next show then builds a new one.
	 */
	public void initProgressDialogForListGroup() {
		progressDialogForListGroup = new ProgressDialog(getSupportActivity());
		progressDialogForListGroup
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogForListGroup.setMessage(getText(R.string.list_loading));
		progressDialogForListGroup.setCancelable(false);
	}

	public void showProgressDialogForListGroup() {
		if (progressDialogForListGroup == null) {
			initProgressDialogForListGroup();
		}
		// Prevents showing the dialog twice when several list tasks start before any finishes.
		if (shown == false) {
			progressDialogForListGroup.show();
			shown = true;
		}
	}

	public void hideProgressDialogForListGroup() {
		if (progressDialogForListGroup != null && shown) {
			// hide() keeps the instance for reuse; only dismissProgressDialogForListGroup discards
			// it.
			progressDialogForListGroup.hide();
			shown = false;
		}
	}

	public void dismissProgressDialogForListGroup() {
		if (progressDialogForListGroup != null) {
			// Setting the field to null makes the next show call build a new dialog.
			progressDialogForListGroup.dismiss();
			progressDialogForListGroup = null;
		}
	}

	/**
	 * Called by EventBus through its onEvent naming convention, which is why it is never called
	 * directly. It creates the group on the server, then records it locally.
	 */
	@SuppressWarnings("unused")
	public void onEvent(final CreateGroupEvent event) {
		class CreateGroupTask extends GroupOperateTask {
			public CreateGroupTask(Context _context, Object _event) {
				super(_context, _event);
			}

			@Override
			protected void operate() throws MeePoIOException,
					MeePoServerException {
				CreateGroupEvent e = (CreateGroupEvent) event;
				Group group = new Group();
				group.type = e.type;
				group.groupName = e.name;
				group.description = e.description;
				group.visibleToSearch = e.visibleToSearch;
				Log.e("GroupFragment", "visiable to search " + e.visibleToSearch);
				// The tag text is split on commas into the group's tag array.
				group.tags = e.tag.split(",");
				AccountServiceClient asc = new AccountServiceClient(
						MainApplication.api_host);

				asc.setToken(token);
				// The group returned by the server replaces the local object and is added to the
				// session. After that, the base onPostExecute reloads the list from the server.
				group = asc.establishGroup(group);
				LocalLoginSession.getInstance().addGroup(group);

				CloudFileFragment.mBus.post(new GroupChangeEvent());

			}
		}
		// Runs against the hosting activity so the spinner and toasts attach to it.
		new CreateGroupTask(getActivity(), event).execute();
	}

	@SuppressWarnings("unused")
	public void onEvent(final JoinGroupEvent event) {
		class JoinGroupTask extends GroupOperateTask {

			public JoinGroupTask(Context _context, Object _event) {
				super(_context, _event);
			}

			@Override
			protected void operate() throws MeePoIOException,
					MeePoServerException {
				JoinGroupEvent e = (JoinGroupEvent) event;
				AccountServiceClient asc = new AccountServiceClient(
						MainApplication.api_host);
				asc.setToken(token);
				JoinGroupRequestBody body = new JoinGroupRequestBody();
				body.remark = e.remark;
				asc.joinGroup(e.id, body);
			}

			/**
			 * Overrides the base handling only to show a pending-approval toast before the reload.
			 * The error branch matches GroupOperateTask.
			 */
			@Override
			protected void onPostExecute(String[] result) {
				progressDialog.dismiss();
				if (errorCode == 0) {
					String msg = getResources().getString(
							R.string.join_group_auditing);
					Toast.makeText(mListView.getContext(), msg,
							Toast.LENGTH_SHORT).show();
					new ListGroupTask(context, true, true).execute();
				} else {
					if (errorMessage != null)
						Toast.makeText(context, errorMessage,
								Toast.LENGTH_SHORT).show();
					if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
						MainActivity.mBus.post(new LogoutEvent());
					}
					if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
						new ListGroupTask(context, true, true).execute();
					}
				}
			}
		}
		new JoinGroupTask(getActivity(), event).execute();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering here pairs with the registration in onCreateView, and dismissing the list
		// dialog prevents a dialog tied to the old view from staying on screen.
		mBus.unregister(this);
		dismissProgressDialogForListGroup();
	}
}
