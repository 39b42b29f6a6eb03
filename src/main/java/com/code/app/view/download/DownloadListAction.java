/*
 * Packs several DownloadListFragment callbacks into one Function0, with id choosing what invoke
 * does. Id 0 returns the fragment's DownloadListViewModel. Id 1 asks RewardManager for a reward
 * and hands it a new instance with id 2, which shows the reward button. Id 3 recomputes the reward
 * and ad views and may check whether a rewarded ad can be offered, and any other id shows a toast.
 */
package com.code.app.view.download;

import state.ViewState;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import app.premium.AdRemovalChecker;

import com.adsource.lib.AdManager;

import com.code.app.view.main.reward.RewardManager;

import com.code.domain.app.model.AppConfig;

import app.task.ActionRunner;

import app.premium.SelectorConfig;

import java.util.Collection;

import ui.ToastUtils;

public final class DownloadListAction implements kotlin.jvm.functions.Function0<Object> {
    public final int id;
    public final DownloadListFragment fragment;

    public DownloadListAction(DownloadListFragment downloadListFragment, int id) {
        this.id = id;
        this.fragment = downloadListFragment;
    }

    /** Equal for the same fragment and id, so a queued action is not queued twice. */
    @Override
    public boolean equals(Object other) {
        return other instanceof DownloadListAction && ((DownloadListAction) other).id == this.id
                && ((DownloadListAction) other).fragment == this.fragment;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares the fragment by reference, so the identity hash is used
        // and not the fragment's own hashCode; an identity hash of 100 with id 2 gives 100 * 31 +
        // 2 = 3102.
        return System.identityHashCode(this.fragment) * 31 + this.id;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return (DownloadListViewModel) this.fragment.getViewModel(DownloadListViewModel.class);
            case 1:
                final DownloadListFragment fragment = this.fragment;
                FragmentActivity activity = fragment.getActivity();
                // No reward is requested while the fragment has no activity; the id 2 instance
                // runs showRewardButton whenever requestReward invokes it.
                if (activity != null) {
                    ((RewardManager) fragment.getRewardAdManager().get()).requestReward(activity, new DownloadListAction(fragment, 2));
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                this.fragment.showRewardButton();
                return kotlin.Unit.INSTANCE;
            case 3:
                final DownloadListFragment downloadListFragment = this.fragment;
                // The whole refresh is skipped with no activity or when the "_kc" check returns
                // true.
                if (downloadListFragment.getActivity() != null && !kotlin.text.StringsKt.contains("twitch", "_kc", false)) {
                    // Only this visibility block is skipped for a detached or removing fragment,
                    // and the ad checks below still run. 0 is VISIBLE and 8 is GONE, so the menu
                    // item, button and label all follow shouldShowAds.
                    if (!downloadListFragment.isDetached() && !downloadListFragment.isRemoving()) {
                        boolean shouldShowAds = downloadListFragment.shouldShowAds();
                        Menu menu = downloadListFragment.getBinding().toolbar.getMenu();
                        if (menu != null) {
                            MenuItem findItem = menu.findItem(2131361886);
                            if (findItem != null) {
                                findItem.setVisible(shouldShowAds);
                            }
                        }
                        downloadListFragment.getBinding().rewardButton.setVisibility(shouldShowAds ? 0 : 8);
                        downloadListFragment.getBinding().rewardLabel.setVisibility(shouldShowAds ? 0 : 8);
                    }
                    // When the ad removal checker's isAdFree returns false, the reward button and
                    // label are hidden and no reward check is made.
                    if (((AdRemovalChecker) ((AdManager) downloadListFragment.getAdManager().get()).getAdRemovalChecker().get()).isAdFree()) {
                        if (downloadListFragment.shouldShowAds()) {
                            RewardManager rewardManager = (RewardManager) downloadListFragment.getRewardAdManager().get();
                            DownloadListCallback callback = new DownloadListCallback(downloadListFragment, 2);
                            AdManager adManager = rewardManager.getAdManager();
                            // The callback gets TRUE or FALSE only below the daily limit; with a
                            // limit of 3 and 3 rewards already today, or with the reward validly
                            // redeemed, it is not invoked at all.
                            AppConfig config = SelectorConfig.getAppConfig();
                            // Rewards are limited to a maximum number per day.
                            if (!rewardManager.getReward().isValidRedeemed()
                                    && RewardManager.Companion.filterTodayRewards(rewardManager.getReward()).size() < rewardManager.getConfig().getMaxPerDay()) {
                                Collection rewardedAdSources = config.getRewardedAdSources();
                                if (((AdRemovalChecker) adManager.getAdRemovalChecker().get()).isAdFree() && !rewardedAdSources.isEmpty()) {
                                    ViewState viewState = (ViewState) adManager.getViewState().get();
                                    // A ready view state runs the callback at once; otherwise a
                                    // listener holding the callback and the view state is added.
                                    if (viewState.status.isReady()) {
                                        callback.invoke(Boolean.TRUE);
                                    } else {
                                        viewState.addListener(new ActionRunner(13, callback, viewState));
                                    }
                                } else {
                                    // FALSE is passed when isAdFree is false or no rewarded ad
                                    // source is configured.
                                    callback.invoke(Boolean.FALSE);
                                }
                            }
                        }
                    } else {
                        downloadListFragment.getBinding().rewardButton.setVisibility(8);
                        downloadListFragment.getBinding().rewardLabel.setVisibility(8);
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Any id outside 0 to 3 lands here, and the toast shows only when an activity is
                // attached.
                FragmentActivity activity2 = this.fragment.getActivity();
                if (activity2 != null) {
                    ToastUtils.show(activity2, 2131952158);
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
