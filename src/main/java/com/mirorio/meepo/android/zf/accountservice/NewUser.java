package com.mirorio.meepo.android.zf.accountservice;

/**
 * The user that a share names as its creator: the same fields as User.
 */
public class NewUser extends User {
}
