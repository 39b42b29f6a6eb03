package com.code.app.view.download;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.view.download.FileListAdapter;

import java.util.ArrayList;

/**
 * Drives multi-selection in the download list. Refresh stays disabled while the mode is active,
 * and the selection is cleared when it ends.
 */
public final class DownloadActionModeCallback implements ActionMode.Callback {
    public final DownloadListFragment fragment;

    public DownloadActionModeCallback(DownloadListFragment downloadListFragment) {
        this.fragment = downloadListFragment;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        DownloadListFragment downloadListFragment = this.fragment;
        ArrayList arrayList = downloadListFragment.selectedItems;
        Integer valueOf = menuItem != null ? Integer.valueOf(menuItem.getItemId()) : null;
        // Each menu id opens showSortSheet with its action built from the selected download ids.
        // Delete and remove also pass three resource ids, while the other actions pass nulls.
        if (valueOf == null || valueOf.intValue() != 2131361864) {
            if (valueOf == null || valueOf.intValue() != 2131361880) {
                if (valueOf == null || valueOf.intValue() != 2131361878) {
                    if (valueOf == null || valueOf.intValue() != 2131361883) {
                        if (valueOf != null && valueOf.intValue() == 2131361885) {
                            ArrayList arrayList2 = downloadListFragment.selectedItems;
                            downloadListFragment.showSortSheet(arrayList2, null, null, null, new actions.ShareAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList2)));
                        }
                    } else {
                        ArrayList arrayList3 = downloadListFragment.selectedItems;
                        downloadListFragment.showSortSheet(arrayList3, null, null, null, new actions.ResumeAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList3)));
                    }
                } else {
                    ArrayList arrayList4 = downloadListFragment.selectedItems;
                    downloadListFragment.showSortSheet(arrayList4, null, null, null, new actions.PauseAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList4)));
                }
            } else {
                downloadListFragment.showSortSheet(downloadListFragment.selectedItems, 2131952096, 2131951705, 2131231087, new actions.RemoveAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList)));
            }
        } else {
            downloadListFragment.showSortSheet(downloadListFragment.selectedItems, 2131952089, 2131951684, 2131231089, new actions.DeleteAction(DownloadListFragment.collectDownloadIds(downloadListFragment, arrayList)));
        }
        // Returns true even for a null or unrecognized item, which then does nothing.
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        DownloadListFragment downloadListFragment = this.fragment;
        FileListAdapter fileListAdapter = downloadListFragment.downloadAdapter;
        if (fileListAdapter != null) {
            widget.RefreshController refreshController = fileListAdapter.refreshController;
            if (refreshController != null) {
                // Refresh stays off until onDestroyActionMode turns it back on.
                refreshController.setAllowRefresh(false);
            }
        }
        // Kept on the fragment until onDestroyActionMode sets it back to null.
        downloadListFragment.actionMode = actionMode;
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        DownloadListFragment downloadListFragment = this.fragment;
        // The selection is emptied on every exit from the mode, whichever way it ends.
        downloadListFragment.selectedItems.clear();
        FileListAdapter fileListAdapter = downloadListFragment.downloadAdapter;
        if (fileListAdapter != null) {
            widget.RefreshController refreshController = fileListAdapter.refreshController;
            if (refreshController != null) {
                refreshController.setAllowRefresh(true);
            }
        }
        D0.I_2 adapter = downloadListFragment.downloadAdapter;
        if (adapter != null) {
            adapter.d();
        }
        downloadListFragment.actionMode = null;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (menu != null) {
            // Clearing first keeps repeated prepare calls from adding the menu items twice.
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
