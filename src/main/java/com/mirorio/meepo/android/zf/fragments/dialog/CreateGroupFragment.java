/*
 * Builds a form dialog for creating a group, with name, description and tag fields, a
 * searchability spinner and a type spinner filled from MainApplication.constantsGroupTypes.
 * onCreateDialog must run first, since it looks up every view into the fields that the button
 * listeners and getGroupType read later. On OK the form values are read, the selected type text is
 * mapped to its numeric type, and a CreateGroupEvent is posted on GroupFragment's static bus. OK,
 * Cancel and a tap on the form's background each hide the soft keyboard, using the group name
 * field's window token.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.GroupType;
import com.mirorio.meepo.android.zf.events.CreateGroupEvent;
import com.mirorio.meepo.android.zf.fragments.GroupFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

public class CreateGroupFragment extends DialogFragment {
    private EditText mGroupNameEditText;
    private EditText mGroupDescriptionEditText;
    private Spinner mSearchableSpinner;
    private Spinner mGroupTypeSpinner;
    private EditText mTagEditText;

    /**
     * Cancel only hides the keyboard and posts no event; the alert dialog dismisses itself after
     * the button click.
     */
    private DialogInterface.OnClickListener doNegativeClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mGroupNameEditText.getWindowToken(), 0);
        }
    };
    private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            String name = mGroupNameEditText.getText().toString();
            String description = mGroupDescriptionEditText.getText().toString();
            String tag = mTagEditText.getText().toString();
            int type = getGroupType();
            Log.e("CreateGroupFragment", "type = " + type + " clicked " + mSearchableSpinner.getSelectedItemPosition());
            // Position 0 of the searchability spinner means visible to search, and any other
            // position gives false; for example, selecting position 1 posts visibleToSearch =
            // false.
            boolean visibleToSearch = mSearchableSpinner.getSelectedItemPosition() == 0;
            Log.e("CreateGroupFragment", "visiable to search " + visibleToSearch);
            // Field texts go out exactly as typed, empty strings included, because nothing here
            // checks them.
            GroupFragment.mBus.post(new CreateGroupEvent(name, description, tag, type, visibleToSearch));
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mGroupNameEditText.getWindowToken(), 0);

        }

    };

    /**
     * get the type of group
     */
    public int getGroupType() {
        // Stays -1 when constantsGroupTypes is null or when no entry's typeStr equals the selected
        // item's toString text. The loop does not stop at a match, so the last matching entry
        // wins: entries with typeStr "A" at index 0 (type 5) and at index 2 (type 7) give 7.
        int type = -1;
        if (MainApplication.constantsGroupTypes != null) {
            String typeString = mGroupTypeSpinner.getSelectedItem().toString();
            for (int i = 0; i < MainApplication.constantsGroupTypes.length; i++) {
                if (MainApplication.constantsGroupTypes[i].typeStr.equals(typeString))
                    type = MainApplication.constantsGroupTypes[i].type;
            }
            return type;
        }
        return type;
    }

    /**
     * set group types to GroupTypes Spinner
     */
    public void setGroupTypesSpinner() {
        // The adapter shows each GroupType by its toString text, which getGroupType later compares
        // with typeStr; mGroupTypeSpinner must already be looked up, which is why onCreateDialog
        // calls this only after finding it.
        ArrayAdapter<GroupType> spinnerArrayAdapter = new ArrayAdapter<GroupType>(getSupportActivity(),
                android.R.layout.simple_spinner_item, MainApplication.constantsGroupTypes);
        mGroupTypeSpinner.setAdapter(spinnerArrayAdapter);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity(), getTheme());

        View view = getLayoutInflater().inflate(R.layout.fragment_create_group);
        mGroupNameEditText = (EditText) view.findViewById(R.id.groupName);
        mGroupDescriptionEditText = (EditText) view.findViewById(R.id.groupDescription);
        mSearchableSpinner = (Spinner) view.findViewById(R.id.visible_to_search);
        // Both spinners start at position 0, so an untouched form means visible to search and the
        // first group type.
        mSearchableSpinner.setSelection(0);
        mGroupTypeSpinner = (Spinner) view.findViewById(R.id.groupType);
        setGroupTypesSpinner();
        mGroupTypeSpinner.setSelection(0);
        mTagEditText = (EditText) view.findViewById(R.id.groupTag);

        // A tap on the form outside its input widgets reaches this root view and hides the
        // keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mGroupNameEditText.getWindowToken(), 0);

            }
        });

        builder.setTitle(R.string.create_group);
        builder.setIcon(R.drawable.meepologo);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, doNegativeClick);
        builder.setPositiveButton(android.R.string.ok, doPositiveClick);
        return builder.create();
    }

}
