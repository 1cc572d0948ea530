/*
 * Keeps two lists, items and adViews, and stores no positions for either. Every adapter position
 * is worked out on demand from firstAdPosition and pageSize, so adding items or ads only needs a
 * full rebind. placedAds decides how many delivered ads fit the current items. adIndexAt,
 * adsBefore and positionOf build on it to translate between adapter positions and item indices.
 * Subclasses supply the ad-row layout, the empty layout and the binding of item rows.
 */
package com.lordavia.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lordavia.common.adcontrol.AdRouter;
import com.lordavia.core.service.AdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of items with ad rows mixed in. loadAdsAt(n) asks the ad service (when adLoading is on)
 * for ads of adSlot: the first ad row goes at position n, each further one after pageSize more
 * items. Only delivered ad views get a row, so without ads every row is an item. With no items
 * the list shows one row of getEmptyLayoutRes(), or nothing when that is 0.
 */
public class AdAwareAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int VIEW_TYPE_AD = 0;
    protected static final int VIEW_TYPE_EMPTY = 1;

    /**
     * This is the number of items between two ad rows, so ad rows sit pageSize + 1 positions
     * apart.
     */
    protected int pageSize = 8;
    protected LayoutInflater inflater;
    /**
     * Read only in loadAdsAt. Changing it later has no effect until loadAdsAt runs again.
     */
    protected boolean adLoading;
    /**
     * Passed as it stands to AdRouter. Subclasses set it before calling loadAdsAt.
     */
    protected String adSlot;

    private final Activity activity;
    private final List<T> items = new ArrayList<>();
    private final List<View> adViews = new ArrayList<>();
    /**
     * -1 means no ad rows at all, whatever adViews holds.
     */
    private int firstAdPosition = -1;

    public AdAwareAdapter(Activity activity) {
        this(activity, false);
    }

    public AdAwareAdapter(Activity activity, boolean adLoading) {
        this.activity = activity;
        this.adLoading = adLoading;
        inflater = LayoutInflater.from(activity);
    }

    public Context getContext() {
        return activity;
    }

    /** Shows a copy of the given items; null shows none. */
    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null) this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setData(List<T> items) {
        setItems(items);
    }

    /** Rebinds every row. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Rebinds the row of the item equal to the given one. */
    public void updateItem(T item) {
        // indexOf matches by equals and takes the first match. positionOf then shifts that index
        // past the ad rows in front of it.
        int index = items.indexOf(item);
        if (index >= 0) notifyItemChanged(positionOf(index));
    }

    /** Removes the item at an adapter position; an ad row stays. */
    public void removeItem(int position) {
        // Returns early for ad rows, the empty row and out-of-range positions, so only item rows
        // are removed. The whole list is rebound because the number of placed ads can drop along
        // with the items.
        if (getItemAt(position) == null) return;
        items.remove(position - adsBefore(position));
        notifyDataSetChanged();
    }

    public void loadAdsAt(int position) {
        firstAdPosition = position;
        // Old ads are dropped before the adLoading check, so a call with ads off also clears any
        // ads already shown.
        adViews.clear();
        if (!adLoading) return;
        View ad = AdRouter.getInstance().getNativeAdView(adSlot, new AdListener.AdCallback() {
            @Override
            public boolean onAdLoaded(View view) {
                adViews.add(view);
                notifyDataSetChanged();
                return true;
            }

            @Override
            public void onAdViewsLoaded(View... views) {
                Collections.addAll(adViews, views);
                notifyDataSetChanged();
            }

            @Override
            public void onAdFailed() {
            }
        });
        // A view handed back directly is added without a notify call, unlike the two callback
        // paths.
        if (ad != null) adViews.add(ad);
    }

    /** The item at an adapter position, or null for an ad row, the empty row or out of range. */
    public T getItemAt(int position) {
        if (position < 0 || adIndexAt(position) >= 0) return null;
        // Example with firstAdPosition 2 and pageSize 8: position 5 has one ad row before it (at
        // 2), so it shows item 4.
        int index = position - adsBefore(position);
        return index < items.size() ? items.get(index) : null;
    }

    /** Layout of an ad row; its root holds the ad view. 0 gives a plain frame. */
    protected int getItemLayoutRes() {
        return 0;
    }

    /** Layout of the one row shown when there are no items; 0 shows no row. */
    protected int getEmptyLayoutRes() {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The empty row counts only when a layout exists for it, so onCreateViewHolder never
        // inflates layout 0.
        if (items.isEmpty()) return getEmptyLayoutRes() != 0 ? 1 : 0;
        return items.size() + placedAds();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row of a non-empty list, item or ad, gets VIEW_TYPE_AD, so all rows share one
        // holder layout and recycle into each other. onBindViewHolder tells ad rows apart by
        // position.
        return items.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_EMPTY) {
            view = inflater.inflate(getEmptyLayoutRes(), parent, false);
        } else if (getItemLayoutRes() != 0) {
            view = inflater.inflate(getItemLayoutRes(), parent, false);
        } else {
            view = new FrameLayout(activity);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /** Puts the ad view into an ad row; item rows are bound by subclasses. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int ad = adIndexAt(position);
        if (holder.getItemViewType() != VIEW_TYPE_AD || ad < 0) return;
        View view = adViews.get(ad);
        // A view can have only one parent, so the ad is detached from the row it was bound to
        // before. removeAllViews then clears whatever a recycled row held. The row's root must be
        // a ViewGroup for the cast to hold.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        ViewGroup container = (ViewGroup) holder.itemView;
        container.removeAllViews();
        container.addView(view);
    }

    /** Ads that have a row: ad k sits at firstAdPosition + k * (pageSize + 1), after that many items. */
    private int placedAds() {
        if (firstAdPosition < 0 || items.isEmpty()) return 0;
        int n = 0;
        while (n < adViews.size() && firstAdPosition + n * pageSize <= items.size()) n++;
        return n;
    }

    private int adIndexAt(int position) {
        int offset = position - firstAdPosition;
        // A position is an ad row only when it lands exactly on the spacing and that ad is among
        // the placed ones.
        if (firstAdPosition < 0 || offset < 0 || offset % (pageSize + 1) != 0) return -1;
        int k = offset / (pageSize + 1);
        return k < placedAds() ? k : -1;
    }

    private int adsBefore(int position) {
        int n = 0;
        while (n < placedAds() && firstAdPosition + n * (pageSize + 1) < position) n++;
        return n;
    }

    private int positionOf(int index) {
        int position = index;
        // Each ad row at or before the running position pushes the item one row further. Example:
        // index 2 with the first ad at 2 ends at position 3.
        for (int k = 0; k < placedAds() && firstAdPosition + k * (pageSize + 1) <= position; k++) {
            position++;
        }
        return position;
    }
}
