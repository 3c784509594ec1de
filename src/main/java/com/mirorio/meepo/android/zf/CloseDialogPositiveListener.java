/*
 * Handles the OK button of the quit dialog by calling onDefaultBackPressed on the MainActivity
 * that hosts the dialog.
 */
package com.mirorio.meepo.android.zf;

import android.content.DialogInterface;

class CloseDialogPositiveListener implements DialogInterface.OnClickListener {

	final MainTabsFragment.CloseDialog fragment;

	CloseDialogPositiveListener(MainTabsFragment.CloseDialog fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// The cast assumes the dialog is always shown from a MainActivity; any other host would
		// throw ClassCastException here.
		MainActivity mainActivity = (MainActivity) fragment.getActivity();
		mainActivity.onDefaultBackPressed();
	}

}
