/*
 * Drives the contextual action mode used while downloads are selected in DownloadListFragment.
 * Creating the mode pauses the adapter's refresh controller and stores the mode on the fragment,
 * and preparing it rebuilds the menu. A menu click turns the current selection into one of five
 * actions and shows it on a confirm sheet. Destroying the mode clears the selection, turns refresh
 * back on, rebinds the list and resets the fragment's mode reference, so selectedItems is the
 * state all four callbacks share.
 */
package com.code.app.view.download;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.code.app.R;

import java.util.ArrayList;

public final class DownloadActionModeCallback implements ActionMode.Callback {
    public final DownloadListFragment fragment;

    public DownloadActionModeCallback(DownloadListFragment downloadListFragment) {
        this.fragment = downloadListFragment;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        DownloadListFragment downloadListFragment = this.fragment;
        // arrayList is the fragment's live selection; some branches read the same list again from
        // the field, so both names refer to one object.
        ArrayList arrayList = downloadListFragment.selectedItems;
        Integer valueOf = menuItem != null ? Integer.valueOf(menuItem.getItemId()) : null;
        // Each menu id opens showSortSheet with its action built from the selected download ids,
        // and the title, button text and icon of its confirm sheet.
        if (valueOf == null || valueOf.intValue() != 2131361864) {
            if (valueOf == null || valueOf.intValue() != 2131361880) {
                if (valueOf == null || valueOf.intValue() != 2131361878) {
                    if (valueOf == null || valueOf.intValue() != 2131361883) {
                        if (valueOf != null && valueOf.intValue() == 2131361885) {
                            ArrayList arrayList2 = downloadListFragment.selectedItems;
                            downloadListFragment.showSortSheet(arrayList2, R.string.title_share_selected, R.string.label_share_selected, R.drawable.ic_selection_share, new actions.ShareAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList2)));
                        }
                    } else {
                        ArrayList arrayList3 = downloadListFragment.selectedItems;
                        downloadListFragment.showSortSheet(arrayList3, R.string.title_resume_selected, R.string.label_resume_selected, R.drawable.ic_selection_resume, new actions.ResumeAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList3)));
                    }
                } else {
                    ArrayList arrayList4 = downloadListFragment.selectedItems;
                    downloadListFragment.showSortSheet(arrayList4, R.string.title_pause_selected, R.string.label_pause_selected, R.drawable.ic_selection_pause, new actions.PauseAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList4)));
                }
            } else {
                downloadListFragment.showSortSheet(downloadListFragment.selectedItems, 2131952096, 2131951705, 2131231087, new actions.RemoveAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList)));
            }
        } else {
            downloadListFragment.showSortSheet(downloadListFragment.selectedItems, 2131952089, 2131951684, 2131231089, new actions.DeleteAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList)));
        }
        // True is returned for every click, including a null item or an id that matched no branch
        // and showed no sheet.
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        DownloadListFragment downloadListFragment = this.fragment;
        DownloadListAdapter fileListAdapter = downloadListFragment.getDownloadAdapter();
        if (fileListAdapter != null) {
            widget.RefreshController refreshController = fileListAdapter.refreshController;
            if (refreshController != null) {
                // Refresh stays off for the whole life of the mode; onDestroyActionMode turns it
                // back on, and a null adapter or controller skips the step.
                refreshController.setAllowRefresh(false);
            }
        }
        // The fragment holds the live mode here until onDestroyActionMode sets it back to null.
        downloadListFragment.actionMode = actionMode;
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        DownloadListFragment downloadListFragment = this.fragment;
        // The selection is emptied before the full rebind below, so every row is bound again
        // against an empty selection.
        downloadListFragment.selectedItems.clear();
        DownloadListAdapter fileListAdapter = downloadListFragment.getDownloadAdapter();
        if (fileListAdapter != null) {
            widget.RefreshController refreshController = fileListAdapter.refreshController;
            if (refreshController != null) {
                refreshController.setAllowRefresh(true);
            }
        }
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = downloadListFragment.getDownloadAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        downloadListFragment.actionMode = null;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (menu != null) {
            // Clearing before inflating keeps repeated prepare calls from adding the same items
            // twice; with no mode or no inflater the menu is left empty.
            menu.clear();
            if (actionMode != null) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                if (menuInflater != null) {
                    menuInflater.inflate(2131689476, menu);
                }
            }
        }
        return true;
    }
}
