/*
 * Builds a four-tab swipe screen and keeps the action bar subtitle and the overflow submenu
 * matched to the selected tab. The static EventBus mBus links the parts: the fragment is
 * registered on it only while its view exists, and the SetSubTitleEvent and QuitApplicationEvent
 * posted on it land in the onEvent methods. Back presses on the cloud tab go to CloudFileFragment
 * as a BackspaceEvent, while other tabs and quit events show CloseDialog. The submenu is only
 * filled once setSubMenu has supplied it.
 */
package com.mirorio.meepo.android.zf;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.mirorio.meepo.android.zf.events.BackspaceEvent;
import com.mirorio.meepo.android.zf.events.QuitApplicationEvent;
import com.mirorio.meepo.android.zf.events.SetSubTitleEvent;
import com.mirorio.meepo.android.zf.fragments.CloudFileFragment;
import com.mirorio.meepo.android.zf.fragments.FavoriteFileFragment;
import com.mirorio.meepo.android.zf.fragments.GroupFragment;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;

import de.greenrobot.event.EventBus;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.TabSwipeFragment;
import org.holoeverywhere.app.TabSwipeInterface;

public class MainTabsFragment extends TabSwipeFragment {

	/**
	 * Shared by all instances; posts reach this fragment only between onCreateView and
	 * onDestroyView.
	 */
	public final static EventBus mBus = new EventBus();
	
	/**
	 * Static, so it is loaded once and kept for all instances. The array needs at least four
	 * titles, indexed by tab position.
	 */
	private static String[] tabsName = null;
	
	/**
	 * Loads the titles on first use only; later instances reuse the static array, so the titles
	 * stay as first loaded.
	 */
	protected void loadTabsName(){
		if(tabsName == null){
			tabsName = getResources().getStringArray(R.array.tab_titles);
		}
	}
	
    @Override
    public void onHandleTabs() {
    	loadTabsName();
    	Log.e("MainTabsFragment","Add tabs");
        // The order of these calls fixes the tab positions (0 cloud, 1 upload, 2 favorites, 3 groups).
        // onTabSelected, setSubTitle and onBackPressed all rely on them.
        addTab(tabsName[0], CloudFileFragment.class);
        addTab(tabsName[1], UploadFragment.class);
        addTab(tabsName[2], FavoriteFileFragment.class);
        addTab(tabsName[3], GroupFragment.class);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView so events never reach a fragment whose view
        // is gone.
        mBus.register(this);
    return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }
    
    /**
     * The cloud tab delegates its subtitle to CloudFileFragment via that fragment's bus; other
     * tabs show their title, e.g. page 2 shows tabsName[2]. Any exception, such as the tabber not
     * being ready, is swallowed and leaves the subtitle unchanged.
     */
    private void setSubTitle(){
    	Log.e("MainTabsFragement", "setSubTitle");
    	try {
    	 int page = addonTabber().getCurrentTab();
         if(page == 0){
         	CloudFileFragment.mBus.post(new SetSubTitleEvent());
         }else{
         	loadTabsName();
         	getSupportActionBar().setSubtitle(tabsName[page]);
         }
		} catch (Exception e) {
		}
    }
	
	public void onEvent(SetSubTitleEvent event){
		setSubTitle();
	}
	
	/**
	 * Overflow submenu from setSubMenu; while it is null, tab selection skips rebuilding the menu.
	 */
	private SubMenu mSubMenu;
	
	public void setSubMenu(SubMenu subMenu) {
		this.mSubMenu = subMenu;
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnTabSelectedListener(new TabSwipeInterface.OnTabSelectedListener() {

			@Override
			public void onTabSelected(int position) {
				try{
					// The post comes back to this fragment's onEvent, which refreshes the subtitle
					// for the new tab.
					mBus.post(new SetSubTitleEvent());
					Resources res = getResources();
					if(mSubMenu != null) {
						// Cleared and rebuilt on every tab change so the previous tab's items
						// don't remain; settings always comes first.
						mSubMenu.clear();
						mSubMenu.add(res.getString(R.string.action_settings));
					}
					switch(position){
						case 0:
							if(mSubMenu != null) {
								mSubMenu.add(res.getString(R.string.upload_img));
								mSubMenu.add(res.getString(R.string.upload_video));
								mSubMenu.add(res.getString(R.string.upload_file));
								mSubMenu.add(getString(R.string.create_folder));
								mSubMenu.add(getString(R.string.quit));
							}
							break;
						case 1:
							if(mSubMenu != null) {
								mSubMenu.add(res.getString(R.string.upload_pause_all));
								mSubMenu.add(res.getString(R.string.upload_delete_history));
								mSubMenu.add(getString(R.string.quit));
							}
							break;
						case 2:
							if(mSubMenu != null) {
								mSubMenu.add(getString(R.string.quit));
							}
							// Adds one permit to FavoriteFileFragment's static semaphore each time
							// this tab is selected, even when mSubMenu is null.
							FavoriteFileFragment.updatedSemaphore.release();
							break;
						case 3:
							if(mSubMenu != null) {
								mSubMenu.add(getString(R.string.quit));
							}
							break;
						default:
							break;
					}
					

				}catch(Exception ex){}
				
				
			}

		});
    }
    
    /**
     * On the cloud tab the press becomes a BackspaceEvent and no dialog appears; on every other
     * tab the quit confirmation is shown.
     */
    public void onBackPressed() {
    	Log.e("MainTabsFragement", "onBackPressed");
    	boolean close = true;
    	int page = addonTabber().getCurrentTab();
    	Log.d("MainTabsFragement", "Page:" + page);
        switch(page){
        	case 0:
        		CloudFileFragment.mBus.post(new BackspaceEvent());
        		close = false;
        		break;
        	default:
        		break;
        }
        if(close){
        	CloseDialog dialog = new CloseDialog();
    		dialog.show(getSupportActivity().getSupportFragmentManager(), "CloseDialog");
        }
    }
    
    /**
     * A QuitApplicationEvent on mBus opens the same confirmation as a back press on a non-cloud
     * tab.
     */
    public void onEvent(QuitApplicationEvent event){
    	CloseDialog dialog = new CloseDialog();
		dialog.show(getSupportActivity().getSupportFragmentManager(), "CloseDialog");
    }
	
	/**
	 * Cancel only dismisses; OK goes to CloseDialogPositiveListener.
	 */
	public static class CloseDialog extends DialogsAlertDialogFragment {
		/**
		 * The listener keeps this fragment so it can reach the host activity when clicked.
		 */
		private DialogInterface.OnClickListener doPositiveClick = new CloseDialogPositiveListener(this);

		@Override
		protected void prepareBuilder(AlertDialog.Builder builder) {
			builder.setTitle(R.string.quit);
			builder.setMessage(R.string.quit_warning);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, doPositiveClick);
		}
	}

}
