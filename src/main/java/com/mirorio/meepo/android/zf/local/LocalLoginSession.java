/*
 * A process-wide holder for the logged-in UserInfo. It is loaded once from a JSON file when first
 * requested and rewritten after each change. Readers take the token, user and group list from that
 * one object. Group edits change the in-memory list, reset its count to the list size, and save.
 * Every public method synchronizes on the single instance.
 */
package com.mirorio.meepo.android.zf.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The logged-in user's info, with the token in device.token. It is kept as JSON in
 * filesPath/loginSession, so it survives restarts; clearing filesPath on logout removes it too.
 */
public class LocalLoginSession {

	/**
	 * Created lazily by getInstance, and the constructor reads the file at once, so
	 * MainApplication.filesPath must be set before the first call.
	 */
	private static LocalLoginSession instance = null;

	private ObjectMapper objectMapper = new ObjectMapper();
	private UserInfo userInfo = null;

	public static synchronized LocalLoginSession getInstance() {
		if (instance == null) {
			instance = new LocalLoginSession();
		}
		return instance;
	}

	private LocalLoginSession() {
		File file = getFile();
		if (file.exists()) {
			try {
				userInfo = objectMapper.readValue(file, UserInfo.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private File getFile() {
		return new File(MainApplication.filesPath, "loginSession");
	}

	private void write() throws IOException {
		objectMapper.writeValue(getFile(), userInfo);
	}

	public synchronized void saveLoginSession(UserInfo userInfo) throws MeePoIOException {
		this.userInfo = userInfo;
		try {
			write();
		} catch (IOException e) {
			// userInfo was already replaced above, so after a failed write the new session is
			// still used in memory but not saved for the next start.
			throw new MeePoIOException(e.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR);
		}
	}

	public synchronized boolean sessionValid() {
		// Valid only means a token is present; nothing here checks it with the server.
		return getCurrentToken() != null;
	}

	public synchronized String getCurrentToken() {
		if (userInfo == null || userInfo.device == null) {
			return null;
		}
		return userInfo.device.token;
	}

	public synchronized User getCurrentUser() {
		return userInfo == null ? null : userInfo.user;
	}

	public synchronized GroupList getCurrentGroupList() {
		return userInfo == null ? null : userInfo.groups;
	}

	/**
	 * The group with this id in the stored group list, or null.
	 */
	public synchronized Group getGroupById(String groupId) {
		GroupList groupList = getCurrentGroupList();
		if (groupList != null && groupList.groupList != null) {
			for (Group group : groupList.groupList) {
				// A null groupId matches no group, so the method returns null.
				if (group.groupId.equals(groupId)) {
					return group;
				}
			}
		}
		return null;
	}

	public synchronized void addGroup(Group group) {
		// With no logged-in user there is nowhere to attach the group, so the call is ignored.
		if (userInfo == null) {
			return;
		}
		if (userInfo.groups == null) {
			userInfo.groups = new GroupList();
		}
		if (userInfo.groups.groupList == null) {
			userInfo.groups.groupList = new ArrayList<Group>();
		}
		userInfo.groups.groupList.add(group);
		// count is reset to the list size so the saved JSON agrees with the list.
		userInfo.groups.count = userInfo.groups.groupList.size();
		try {
			write();
		} catch (IOException e) {
			// A failed save is only logged; the group stays in memory but is lost on restart.
			e.printStackTrace();
		}
	}

	public synchronized void removeGroupById(String groupId) {
		GroupList groupList = getCurrentGroupList();
		if (groupList == null || groupList.groupList == null) {
			return;
		}
		Iterator<Group> iterator = groupList.groupList.iterator();
		while (iterator.hasNext()) {
			// Every group with this id is removed, not just the first, so duplicates added by
			// addGroup all go.
			if (iterator.next().groupId.equals(groupId)) {
				iterator.remove();
			}
		}
		groupList.count = groupList.groupList.size();
		try {
			write();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void removeCurrentSession() {
		userInfo = null;
		// The file is deleted too, so the next process start does not reload the old session; the
		// result of delete is ignored.
		getFile().delete();
	}
}
