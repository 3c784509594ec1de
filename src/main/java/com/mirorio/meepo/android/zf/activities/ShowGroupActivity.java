/*
 * Shows a group's details in a list: five fixed information rows, then the group's members loaded
 * from the account service. onCreate checks the login session, builds the group from the intent,
 * attaches the adapter with no members yet and starts ListGroupMemberTask. That task fetches and
 * sorts the members in the background, then on the UI thread replaces groupMemberList, myPosition
 * and loading and redraws the list. For pending members, admins and owners get approve and reject
 * buttons; each calls the service and, on success, installs a fresh adapter and runs the member
 * task again.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.GroupInfo;
import com.mirorio.meepo.android.zf.accountservice.GroupType;
import com.mirorio.meepo.android.zf.accountservice.Relation;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.models.GroupMember;
import com.mirorio.meepo.android.zf.models.MeePoSearchGroup;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.ErrorResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class ShowGroupActivity extends Activity {
	/**
	 * Never changed in place: ListGroupMemberTask.onPostExecute swaps in a whole new list, and the
	 * adapter reads member i at list position i + INFO_CNT.
	 */
	List <GroupMember> groupMemberList = new ArrayList <GroupMember>();
	
	MeePoSearchGroup searchGroup;

	/**
	 * Read only by info row 4. It stays 0 until the first member task finishes, so that row shows
	 * the loading text meanwhile.
	 */
	int loading = 0;   // 0 - loading, 1 - complete, 2 - Not Audited

	User currentUser;

	String token;

	Adapter mListAdapter;

	ListView memberList;

	/**
	 * The current user's Relation.Position in this group. It is the int default 0 until the first
	 * load, and -1 after a load that did not find the current user. getView compares it to decide
	 * whether pending members get approve and reject buttons.
	 */
	int myPosition;

	/**
	 * Rows 0 to 4 are group information rows, and members start after them, so with INFO_CNT = 5
	 * member 0 is at row 5.
	 */
	static final int INFO_CNT = 5;

	/**
	 * Set when this screen starts its group type fetch, so it fetches once whatever it renders and
	 * whether or not the fetch succeeds.
	 */
	boolean groupTypesRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_group);
		
		currentUser = LocalLoginSession.getInstance().getCurrentUser();
		token = LocalLoginSession.getInstance().getCurrentToken();
		// Without a user or token, the screen shows a warning, posts a logout event and closes.
		// The return skips the rest of onCreate, so no adapter or member task is set up.
		if (this.currentUser == null || token == null) {
			Toast.makeText(this, getString(R.string.logouted_warning), Toast.LENGTH_SHORT)
					.show();
			MainActivity.mBus.post(new LogoutEvent());
			this.finish();
			return;
		}
		// The group's id, name, type, description and tag all come from the "SHOW_GROUP" string
		// list extra. The adapter and the member task read this object.
		this.searchGroup = new MeePoSearchGroup(this.getIntent().getStringArrayListExtra("SHOW_GROUP"));

		this.memberList = (ListView) findViewById(R.id.groupMemberList); 
		
		// The adapter is attached before the fetch starts. With an empty member list it shows just
		// the five information rows.
		this.mListAdapter = new Adapter(); 
		this.memberList.setAdapter(this.mListAdapter); 
		new ListGroupMemberTask().execute(); 
	}

	/**
	 * Lists the group information rows followed by the group members.
	 */
	public class Adapter extends BaseAdapter { 

		@Override
		public int getCount() {			
			// For example, 3 members give 8 rows: 5 information rows, then members 0 to 2.
			return groupMemberList.size() + INFO_CNT;
		}

		@Override
		public Object getItem(int item) {
			// The row position itself stands in as the item.
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public View getInfoView(int position) {
			// A new view is inflated on every call and convertView is not reused, so each redraw
			// builds fresh rows.
			View infoView = LayoutInflater.inflate(getApplicationContext(),R.layout.group_info_item);
			try {
				Resources res = getResources();
				TextView header =  (TextView) infoView.findViewById(R.id.header);
				TextView text =  (TextView) infoView.findViewById(R.id.text);
				switch (position) {
				case 0:
					header.setText(res.getString(R.string.group_name_header));
					text.setText(searchGroup.name);
					break;
				case 1:
					header.setText(res.getString(R.string.group_type_header));
					String groupTypeStr = ""; 
					int groupType = searchGroup.type;
					// Looks the group's type number up in the cached type table. If several
					// entries match, the last one wins. If none match, the row stays blank.
					if (MainApplication.constantsGroupTypes != null) {
						for (int i = 0; i < MainApplication.constantsGroupTypes.length; i++) {
							if (MainApplication.constantsGroupTypes[i].type == groupType) {
								groupTypeStr = MainApplication.constantsGroupTypes[i].typeStr;
							}
						}
					} else if (!groupTypesRequested) {
						groupTypesRequested = true;
						// load group types
						new AsyncTask<Void, Void, Void>() {
							protected GroupType[] groupTypes = null;
							@Override
							protected Void doInBackground(Void... params) {
								AccountServiceClient asc = MainApplication
										.getAccountServiceClientInstance();
								// If no shared client is available, nothing is fetched and
								// groupTypes stays null.
								if (asc != null) {
									try {
										groupTypes = asc.groupTypesList();
									} catch (MeePoIOException e) {
										e.printStackTrace();
									} catch (MeePoServerException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void v) {
								// A failed fetch leaves the type blank rather than redrawing,
								// which would only show the same blank.
								if (groupTypes != null) {
									// Caches the table in the application-wide field that the
									// lookup above reads. The redraw then fills this row in from
									// it.
									MainApplication.constantsGroupTypes = groupTypes;
									mListAdapter.notifyDataSetChanged();
								}
							}
						}.execute();
					}
					text.setText(groupTypeStr);

					break;
				case 2:
					header.setText(res.getString(R.string.group_description_header));
					text.setText(searchGroup.description);
					break;
				case 3:
					header.setText(res.getString(R.string.group_tag_header));
					text.setText(searchGroup.tag);
					break;
				case 4:
					header.setText(res.getString(R.string.group_member_header));
					// 0 shows the loading text, 2 shows the not-audited text, and any other value
					// hides the text.
					if (loading == 0) {
						text.setText(res.getString(R.string.list_loading));
					} else if (loading == 2) {
						text.setText(res.getString(R.string.not_audited));						
					} else {
						text.setVisibility(View.GONE);						
					}
					break;
				default:
				}
				
			} catch (Exception ex) {
			}
			return infoView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (position < INFO_CNT) {
				view = getInfoView(position);
			} else {
				view = LayoutInflater.inflate(getApplicationContext(),R.layout.group_member_item);
				final Resources res = getResources();
				// Maps a list position to a member: position 7 reads member 2.
				final GroupMember groupMember = groupMemberList.get(position - INFO_CNT);
				ImageView memberIcon =  (ImageView) view
						.findViewById(R.id.member_icon);
				TextView memberNameTextView = (TextView) view
						.findViewById(R.id.member_name);
				final TextView memberPositionTextView = (TextView) view
						.findViewById(R.id.member_position);
				memberNameTextView.setText(groupMember.name);
				// Each known position gets its own icon and label. Any other position value is
				// shown as pending, with the blocked-member label.
				if(groupMember.pos == Relation.Position.ADMINISTRATOR){
					memberIcon.setImageResource(R.drawable.ugadmin);
					memberPositionTextView.setText(res.getString(R.string.admin));
				} else if(groupMember.pos == Relation.Position.OWNER){
					memberIcon.setImageResource(R.drawable.ugowner);
					memberPositionTextView.setText(res.getString(R.string.owner));
				} else if(groupMember.pos == Relation.Position.MEMBER){
					memberIcon.setImageResource(R.drawable.ugmember);
					memberPositionTextView.setText(res.getString(R.string.member));
				} else {
					memberIcon.setImageResource(R.drawable.ugpending);
					memberPositionTextView.setText(res.getString(R.string.blocked_member));
					// Only an administrator or owner viewer gets the approve and reject controls
					// on a pending member.
					if(myPosition == Relation.Position.ADMINISTRATOR || myPosition == Relation.Position.OWNER){
						final LinearLayout ll = (LinearLayout)view.findViewById(R.id.approve_layout);
						ll.setVisibility(View.VISIBLE);
						Button approveButton = (Button)ll.findViewById(R.id.approve_member_button);
						Button rejectButton = (Button)ll.findViewById(R.id.reject_member_button);
						
						// Keeps the member's user so the click sends that user's id. Each click
						// starts a new ApproveTask.
						class ApproveClick implements android.view.View.OnClickListener{
							User user;
							public ApproveClick(User user){
								this.user = user;
							}
							@Override
							public void onClick(View v) {
								class ApproveTask extends AsyncTask<Void,Void,Void>{
									int errorCode = 0;
									String errorMessage = null;
									@Override
									protected void onPreExecute() {
									}
									@Override
									protected Void doInBackground(Void... params) {
										// Each action uses a new client with the current session
										// token.
										AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
												asc.setToken(token);
												try {
													// Approval sets the member's position to MEMBER.
													asc.groupsUsersUpdate(searchGroup.id, ApproveClick.this.user.userId, Relation.Position.MEMBER);
												} catch (MeePoIOException e) {
													errorCode = e.getErrorCode();
													errorMessage = MeePoUtils.loadIOErrorString(e,getApplicationContext());
													e.printStackTrace();
												} catch (MeePoServerException e) {
													errorCode = e.getErrorCode();
													errorMessage = e.getUserMessage();
													e.printStackTrace();
												} catch (Exception e) {
													// Any other failure is reported with the generic
													// network error text.
													errorCode = MeePoIOException.UNKNOWN_ERROR;
													errorMessage = getString(R.string.network_error);
													e.printStackTrace();
												}
										return null;
									}
									@Override
									protected void onPostExecute(Void result) {
										// On success a new adapter is attached and the members are
										// reloaded. The old groupMemberList stays on screen until
										// the reload's onPostExecute replaces it.
										if (errorCode == 0) {			
											mListAdapter = new Adapter();
											memberList.setAdapter(mListAdapter); 
											// Reload members;
											new ListGroupMemberTask().execute();
										} else {
											if (errorMessage != null) {
												Toast.makeText(ShowGroupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
											}
										}
									}
									
								}
								(new ApproveTask()).execute();
								
							}
						}
						approveButton.setOnClickListener(new ApproveClick(groupMember.user));

						
						class RejectClick implements android.view.View.OnClickListener{
							User user;
							public RejectClick(User user){
								this.user = user;
							}
							@Override
							public void onClick(View v) {
								class RejectTask extends AsyncTask<Void,Void,Void>{
									int errorCode = 0;
									String errorMessage = null;
									@Override
									protected void onPreExecute() {
									}
									@Override
									protected Void doInBackground(Void... params) {
										AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
												asc.setToken(token);
												try {
													// Rejecting expels the pending user from the group.
													// The error handling and reload below match the
													// approve flow.
													asc.groupsExpel(searchGroup.id, RejectClick.this.user.userId);
												} catch (MeePoIOException e) {
													errorCode = e.getErrorCode();
													errorMessage = MeePoUtils.loadIOErrorString(e,getApplicationContext());
													e.printStackTrace();
												} catch (MeePoServerException e) {
													errorCode = e.getErrorCode();
													errorMessage = e.getUserMessage();
													e.printStackTrace();
												} catch (Exception e) {
													errorCode = MeePoIOException.UNKNOWN_ERROR;
													errorMessage = getString(R.string.network_error);
													e.printStackTrace();
												}
										return null;
									}
									@Override
									protected void onPostExecute(Void result) {
										if (errorCode == 0) {			
											mListAdapter = new Adapter();
											memberList.setAdapter(mListAdapter); 
											// Reload members;
											new ListGroupMemberTask().execute();
										} else {
											if (errorMessage != null) {
												Toast.makeText(ShowGroupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
											}
										}
									}
									
								}
								(new RejectTask()).execute();
								
							}
						}
						rejectButton.setOnClickListener(new RejectClick(groupMember.user));
					}
				}
			}
			return view;
		}
	}

	/**
	 * The String[] result is always null. The member list, the current user's position and any
	 * error reach the UI thread through this task's fields.
	 */
	class ListGroupMemberTask extends AsyncTask<Void, Void, String[]> { // dowork --
												// update progress -- result
		int errorCode = 0;

		String errorMessage = null;
		List <GroupMember> tempGroupMemberList = new ArrayList <GroupMember>();
		GroupInfo groupInfo = null;
		/**
		 * Stays -1 if the current user is not among the returned users.
		 */
		int tempMyPosition = -1;
		
		@Override
		protected String[] doInBackground(Void... unused) {
			AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
			asc.setToken(token);

			try {
				groupInfo = asc.getGroupInfo(searchGroup.id, null, 0, -1);
				// Missing group data returns early with errorCode 0, so onPostExecute treats it as
				// a successful load with no members.
				if (groupInfo == null || groupInfo.users == null || groupInfo.users.userList == null) {
					return null;
				}
				for (User user : groupInfo.users.userList) {
					// Reads user.relation.position for every user; if that throws, the generic
					// catch records UNKNOWN_ERROR.
					GroupMember groupMember = new GroupMember(user.userName, user.relation.position, user);
					tempGroupMemberList.add(groupMember);
					if(user.userId.equals(currentUser.userId)){ // Record my position
						tempMyPosition = user.relation.position;
					}
				}
				// Sorts by position and then by name, so members with the same position appear in
				// name order.
				Collections.sort(tempGroupMemberList,new groupMemberComparator());
			} catch (MeePoIOException e) {
				errorCode = e.getErrorCode();
				errorMessage = MeePoUtils.loadIOErrorString(e,
						getApplicationContext());
				e.printStackTrace();
			} catch (MeePoServerException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getUserMessage();
				e.printStackTrace();
			} catch (Exception e) {
				errorCode = MeePoIOException.UNKNOWN_ERROR;
				errorMessage = getString(R.string.network_error);
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String[] result) {
			// Both success and ERROR_GROUP_ACCESS_DENIED apply the fetched list and position.
			// Access denied sets loading to 2 so row 4 shows the not-audited text. Any members
			// added before the failure still show.
			if (errorCode == 0 || errorCode == ErrorResponse.ERROR_GROUP_ACCESS_DENIED) {
				loading = 1;
				if (errorCode == ErrorResponse.ERROR_GROUP_ACCESS_DENIED) { // Not audited
					loading = 2;
				}
				groupMemberList = tempGroupMemberList;
				myPosition = tempMyPosition;
				mListAdapter.notifyDataSetChanged();
			}
			// The error toast also appears for access denied, alongside the not-audited row.
			if (errorMessage != null) {
				Toast.makeText(getApplicationContext(), errorMessage,
						Toast.LENGTH_SHORT).show();
			}

			// An invalid token also posts a logout event.
			if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
				MainActivity.mBus.post(new LogoutEvent());
			}
		}
	}
	
	public class groupMemberComparator implements Comparator<GroupMember>{
	    @Override
	    public int compare(GroupMember m1, GroupMember m2) 
	    {	    	
	    	// Sorts by position value in ascending order. For example, pos 1 against pos 3 returns
	    	// -2, so pos 1 comes first. Ties are broken by the name's natural string order.
	    	if (m1.pos != m2.pos) { // Different position, ascending order.
	    		return m1.pos - m2.pos;
	    	} else { // Same position, ascending order by name.
				return m1.name.compareTo(m2.name);
	    	}
	    }
	}
	
}
