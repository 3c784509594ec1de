/*
 * Thin wrapper over account-service endpoints. Each method builds a path under baseURI and packs
 * query parameters as alternating name/value strings. It then hands these, with the current token
 * and an optional body, to MeePoSession.get, post or delete and returns the response as the
 * requested type. Only register and login pass a null token; every other call reads the token
 * field, which is set only through setToken, so setToken must be called before the group and info
 * calls. Server and I/O failures surface as the two MeePo exceptions.
 */
package com.mirorio.meepo.android.zf.net;

import com.mirorio.meepo.android.zf.accountservice.Device;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupInfo;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.GroupType;
import com.mirorio.meepo.android.zf.accountservice.JoinGroupRequestBody;
import com.mirorio.meepo.android.zf.accountservice.Position;
import com.mirorio.meepo.android.zf.accountservice.Relation;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;

import java.util.ArrayList;

/**
 * The client of account service.
 */
public class AccountServiceClient {

	String baseURI=null;
	/**
	 * Null until setToken is called; sent unchanged by every call other than register and login,
	 * and logout does not clear it.
	 */
	String token=null;

	/**
	 * The client of account service.
	 * 
	 * @param _baseURI The base URI of AS.
	 */
	public AccountServiceClient(String _baseURI){
		this.baseURI=_baseURI;
	}
	
	/**
	 * Set token of the account service client.
	 * 
     * @param _token
     *            Client token to send.
     *            
	 */
	public void setToken(String _token){
		this.token=_token;
	}
	
	/**
	 * Register a user and get the device info.
	 * 
     * @param _user
     *            User to register
     * @param _password
     *            Password
     * @param _device_name
     *            Device name
     */
	public Device register(User _user, String _password, String _device_name) throws MeePoIOException, MeePoServerException{
		final String path="/account/register";
		String[] params={"password", _password, "device_name", _device_name};
		
		// The User is the request body, password and device name go as parameters, and the token
		// argument is null.
		Device device=MeePoSession.post(this.baseURI, path, params, null, _user, Device.class);
		
		return device;
	}
	
	public Device login(String _user_name, String _password, String _device_name) throws MeePoIOException, MeePoServerException{
		final String path="/account/login";
		String[] params={"user_name", _user_name, "password", _password, "device_name", _device_name};
		
		// Neither token nor body: the credentials travel only as the three parameter pairs.
		Device device=MeePoSession.post(this.baseURI, path, params, null, null, Device.class);
		
		return device;
	}
	
	public Device logout() throws MeePoIOException, MeePoServerException{
		final String path="/account/logout";
		
		Device device=MeePoSession.post(this.baseURI, path, null, this.token, null, Device.class);
		
		return device;
	}
	
	public Group establishGroup(Group group) throws MeePoIOException, MeePoServerException{
		final String path="/groups";
		
		Group established=MeePoSession.post(this.baseURI, path, null, this.token, group, Group.class);
		
		return established;
	}
	
	public Group joinGroup(String groupId, JoinGroupRequestBody requestBody) throws MeePoIOException, MeePoServerException{
		// Same path as quitGroup; the POST here joins with the given request body, while quitGroup
		// issues a DELETE.
		final String path="/groups/" + groupId;
		
		Group group=MeePoSession.post(this.baseURI, path, null, this.token, requestBody, Group.class);
		
		return group;
	}
	
	public Group quitGroup(String groupId, boolean _disband) throws MeePoIOException, MeePoServerException{
		final String path="/groups/" + groupId;
        // The flag is sent as the text "true" or "false".
        String[] params={"disband", String.valueOf(_disband)};
		
		Group group=MeePoSession.delete(this.baseURI, path, params, this.token, null, Group.class);
		
		return group;
	}
	
	public Group updateGroup(String groupId, Group groupInfo) throws MeePoIOException, MeePoServerException{
		final String path="/groups/" + groupId + "/update";
		
		Group group=MeePoSession.post(this.baseURI, path, null, this.token, groupInfo, Group.class);
		
		return group;
	}
	
	public User updateUser(String groupId, String userId, Relation relation) throws MeePoIOException, MeePoServerException{
		// Same path as groupsUsersUpdate; this variant posts a whole Relation, while that one
		// posts a Position carrying the position number.
		final String path="/groups/" + groupId + "/users/" + userId + "/update";
		
		User user=MeePoSession.post(this.baseURI, path, null, this.token, relation, User.class);
		
		return user;
	}
	
	public GroupList searchGroups(String query,String filters, int offset, int count) throws MeePoIOException, MeePoServerException{
		final String path="/groups/search";
		
		// Parameters are assembled in a fixed order: query and offset always, filters only when
		// non-null, and count only when zero or more, so a negative count omits it. E.g. ("abc",
		// null, 0, -1) yields query=abc, offset=0.
		ArrayList<String> arrayList=new ArrayList<String> ();
		arrayList.add("query");
		arrayList.add(query);
		arrayList.add("offset");
		arrayList.add(String.valueOf(offset));	
		if (filters!=null){
			arrayList.add("filters");
			arrayList.add(filters);
		}
		if (count>=0){
			arrayList.add("count");
			arrayList.add(String.valueOf(count));
		}
		String[] params=MeePoSession.getStringArray(arrayList);
		
		GroupList groupList=MeePoSession.get(this.baseURI, path, params, this.token, GroupList.class);
		
		return groupList;
	}

	public UserInfo getUserInfo(String filters,int offset,int count) throws MeePoIOException, MeePoServerException{
		final String path="/account/info";

		// Same optional-parameter rule as searchGroups, without a query.
		ArrayList<String> arrayList=new ArrayList<String> ();
		arrayList.add("offset");
		arrayList.add(String.valueOf(offset));	
		if (filters!=null){
			arrayList.add("filters");
			arrayList.add(filters);
		}
		if (count>=0){
			arrayList.add("count");
			arrayList.add(String.valueOf(count));
		}
		String[] params=MeePoSession.getStringArray(arrayList);

		UserInfo userInfo=MeePoSession.get(this.baseURI, path, params,this.token, UserInfo.class);
		return userInfo;
	}

	public GroupInfo getGroupInfo(String groupID, String filters,int offset,int count) throws MeePoIOException, MeePoServerException{
		final String path="/groups/"+ groupID +"/info";

		// Built exactly as in getUserInfo; only the group-scoped path differs.
		ArrayList<String> arrayList=new ArrayList<String> ();
		arrayList.add("offset");
		arrayList.add(String.valueOf(offset));	
		if (filters!=null){
			arrayList.add("filters");
			arrayList.add(filters);
		}
		if (count>=0){
			arrayList.add("count");
			arrayList.add(String.valueOf(count));
		}
		String[] params=MeePoSession.getStringArray(arrayList);

		GroupInfo groupInfo = MeePoSession.get(this.baseURI, path, params, this.token, GroupInfo.class);
		return groupInfo;
	}
	
	public GroupType[] groupTypesList() throws MeePoIOException, MeePoServerException{
		final String path="/constants/group_types";
		
		// The response is read as an array type, so the body must be a JSON list.
		GroupType[] groupTypes=MeePoSession.get(this.baseURI, path, null, this.token, GroupType[].class);
		
		return groupTypes;
	}

    public User groupsUsersUpdate(String group_id, String user_id, int position) throws MeePoIOException, MeePoServerException{
        final String path="/groups/" + group_id + "/users/" + user_id + "/update";
		
		Position pos=new Position();
		pos.position=position;
		
		User user=MeePoSession.post(this.baseURI, path, null, this.token, pos, User.class);
		
		return user;
	}
	
	public User groupsExpel(String group_id, String user_id) throws MeePoIOException, MeePoServerException{
		final String path="/groups/" + group_id + "/expel";
		// The expelled user's id goes as a parameter, and no body is sent.
		String[] params={"user_id", user_id};
		
		User user=MeePoSession.post(this.baseURI, path, params, this.token, null, User.class);
		
		return user;
	}
}
