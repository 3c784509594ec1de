/*
 * Shows a searched group's name, description and tag above a remark field, and asks to join that
 * group on OK. setGroup must be called before the dialog is built, since onCreateDialog reads
 * group's fields directly. OK posts a JoinGroupEvent carrying the group id and the typed remark on
 * GroupFragment's static bus, then a FinishEvent on SearchGroupActivity's static bus. Cancel has
 * no listener and just closes the dialog. The OK listener reads the remark field, which only
 * onCreateDialog assigns.
 */
package com.mirorio.meepo.android.zf.fragments.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.activities.SearchGroupActivity;
import com.mirorio.meepo.android.zf.events.FinishEvent;
import com.mirorio.meepo.android.zf.events.JoinGroupEvent;
import com.mirorio.meepo.android.zf.fragments.GroupFragment;
import com.mirorio.meepo.android.zf.models.MeePoSearchGroup;
import com.mirorio.meepo.android.zf.widgets.ClearableEditText;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.TextView;

public class ShowGroupFragment extends DialogFragment {
    private TextView mGroupNameTextView;
    private TextView mGroupDescriptionTextView;
    private TextView mGroupTagTextView;
    private ClearableEditText mJoinGroupRemarkEditText;
    /**
     * Set only through setGroup; a null group makes onCreateDialog throw when it reads group.name.
     */
    MeePoSearchGroup group;

    public void setGroup(MeePoSearchGroup _group) {
        group = _group;
    }

    private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String remark = mJoinGroupRemarkEditText.getText().toString();
            if (remark == null)
                remark = "";

            // The join event goes out first, then the finish event on a different bus.
            GroupFragment.mBus.post(new JoinGroupEvent(group.id, remark));
            SearchGroupActivity.mBus.post(new FinishEvent());
        }
    };

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity(), getTheme());

        View view = getLayoutInflater().inflate(R.layout.fragment_show_group);
        mGroupNameTextView = (TextView) view.findViewById(R.id.groupName);
        mGroupDescriptionTextView = (TextView) view.findViewById(R.id.groupDescription);
        mGroupTagTextView = (TextView) view.findViewById(R.id.groupTag);
        mJoinGroupRemarkEditText = (ClearableEditText) view.findViewById(R.id.joinGroupRemark);
        // fill in the group information
        mGroupNameTextView.setText(group.name);
        mGroupDescriptionTextView.setText(group.description);
        mGroupTagTextView.setText(group.tag);

        builder.setTitle(R.string.joingroup_warning);
        builder.setIcon(R.drawable.meepologo);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, doPositiveClick);

        return builder.create();
    }
}
