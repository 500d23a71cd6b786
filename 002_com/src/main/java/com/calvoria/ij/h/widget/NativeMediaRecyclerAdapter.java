/*
 * Merges NativeMediaADData ads into a RecyclerView's item list. setAdPosition inserts ads from a
 * position-keyed map into the list given to setData. Ad items get a bare FrameLayout holder that
 * bindAdView fills, and other items use the subclass's createViewHolder and bindToViewHolder. The
 * map is shared by scrolling, lifecycle calls and removal, and removal shifts it to follow the
 * list. setData must precede setAdPosition, and onStop must run before onResume has anything to
 * replay.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.util.ListContentType;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NativeMediaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ad holder whose item view must be a FrameLayout, because the constructor casts it.
     * bindAdView replaces its single child on every bind.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frameLayout;

        public AdViewHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView;
        }
    }

    private Context context;
    /**
     * Holds the caller's list itself, so ad insertions and removals made here change that list
     * too.
     */
    private List items = new ArrayList();
    private Map<Integer, NativeMediaADData> adsByPosition;
    private boolean autoPlayVideo;
    private boolean buttonsEnabled;
    private List<NativeMediaADData> playingAds;

    public NativeMediaRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears the previously held list in place when a different one arrives. Passing the same list
     * again keeps its contents.
     */
    public void setData(List items) {
        if (this.items != items) {
            this.items.clear();
        }
        this.items = items;
    }

    /**
     * Factory for non-ad holders, called from onCreateViewHolder.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    public abstract void bindToViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Null or non-RecyclerView arguments return at once. With a LinearLayoutManager, only ads
     * keyed inside the first-to-last visible range, ends included, are told about the scroll. With
     * any other layout manager, every loaded video ad in the map is told, whether or not it is
     * visible.
     */
    public void onScroll(View recyclerView) {
        if (recyclerView == null || recyclerView instanceof RecyclerView == false) {
            return;
        }
        RecyclerView mRecyclerView = (RecyclerView) recyclerView;
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int first = linearLayoutManager.findFirstVisibleItemPosition();
            int last = linearLayoutManager.findLastVisibleItemPosition();

            if (adsByPosition != null) {
                for (int position : adsByPosition.keySet()) {
                    NativeMediaADData ad = adsByPosition.get(position);
                    if (position < first || position > last) {
                        //此广告已经完全不可见
                    } else if (ad != null && ad.isVideoAD() && ad.isVideoLoaded()) {
                        ad.onScroll(position, recyclerView);
                    }
                }
            }
        } else if (adsByPosition != null) {
            for (int position : adsByPosition.keySet()) {
                NativeMediaADData ad = adsByPosition.get(position);
                if (ad != null && ad.isVideoAD() && ad.isVideoLoaded()) {
                    ad.onScroll(position, recyclerView);
                }
            }
        }
    }

    /**
     * The flags are saved before the empty-list check, so they take effect even on the early
     * return, which skips storing the map.
     */
    public void setAdPosition(Map<Integer, NativeMediaADData> adsByPosition, boolean buttonsEnabled, boolean autoPlayVideo) {
        this.buttonsEnabled = buttonsEnabled;
        this.autoPlayVideo = autoPlayVideo;

        if (this.items == null || this.items.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        this.adsByPosition = adsByPosition;
        if (this.adsByPosition != null) {
            // Starting at 1 with a <= 3 test caps eager preloads at three video ads per call. The
            // others preload when they are first bound.
            int preLoadCount = 1;
            // Keys in 0..size-1 with non-null ads are inserted at their key, and each insertion
            // pushes later items down. With keys taken in ascending order, [a,b,c] with X at 0 and
            // Y at 2 becomes [X,a,b,c] and then [X,a,Y,b,c].
            for (int adPosition : this.adsByPosition.keySet()) {
                if (adPosition >= 0 && adPosition < items.size()) {
                    if (this.adsByPosition.get(adPosition) != null) {
                        items.add(adPosition, this.adsByPosition.get(adPosition));

                        // 预加载最多三个视频广告
                        if (this.adsByPosition.get(adPosition).getAdPatternType() == 2) {
                            if (preLoadCount <= 3) {
                                this.adsByPosition.get(adPosition).preLoadVideo();
                                ++preLoadCount;
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replays the ads recorded by the last onStop. The record is kept, so repeated calls replay
     * the same ads again.
     */
    public void onResume() {
        if (playingAds != null && playingAds.size() > 0) {
            for (NativeMediaADData ad : playingAds) {
                if (ad != null) {
                    ad.play();
                }
            }
        }
    }

    /**
     * Rebuilds the record on each call from the pattern-type-2 ads that are playing, stopping each
     * one.
     */
    public void onStop() {
        if (this.adsByPosition != null) {
            Set<Integer> keys = this.adsByPosition.keySet();
            NativeMediaADData data = null;
            playingAds = new ArrayList<>();
            for (int key : keys) {
                data = this.adsByPosition.get(key);
                if (data != null) {
                    if (data.getAdPatternType() == 2 && data.isPlaying()) {
                        data.stop();
                        playingAds.add(data);
                    }
                }
            }
        }
    }

    public void onDestroy() {
        if (this.adsByPosition != null) {
            Collection<NativeMediaADData> adDatas = this.adsByPosition.values();
            for (NativeMediaADData adData : adDatas) {
                if (adData != null) {
                    adData.destroy();
                }
            }
        }
    }

    /**
     * Looks only at the map, whereas getItemViewType checks the class of the element in items.
     */
    public boolean isAd(int position) {
        return this.adsByPosition != null && this.adsByPosition.get(position) != null ? true : false;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeMediaADData) {
            return ListContentType.TYPE_AD.ordinal();
        }
        return ListContentType.TYPE_DATA.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an ordinal returned by getItemViewType. Ad items get a fresh FrameLayout
        // built from the stored context and not inflated into parent.
        if (ListContentType.values()[viewType] == ListContentType.TYPE_AD) {
            return new AdViewHolder(new FrameLayout(context));
        } else {
            return createViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The binding path is chosen by the holder's class, not by the item at position.
        if (holder instanceof AdViewHolder) {
            bindAdView((AdViewHolder) holder, position);
        } else {
            bindToViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    private void bindAdView(AdViewHolder holder, int position) {
        try {
            View view = null;
            // A recycled holder may still contain the previous ad's view, so it is emptied before
            // the new child is added.
            holder.frameLayout.removeAllViews();

            NativeMediaADData data = (NativeMediaADData) items.get(position);

            // Pattern types 3, then 1 or 2, then 4 select one of three layouts. Any other type
            // leaves view null, which is only logged. The remove button carries its bind-time
            // position as its tag.
            if (data.getAdPatternType() == 3) {
                AdNative3Image adNative3 = new AdNative3Image(context);
                adNative3.setText(data.getDesc());
                adNative3.setTitle(data.getTitle());
                adNative3.setImages(data.getImgList());
                adNative3.buttonView.setVisibility(buttonsEnabled == true ? View.VISIBLE : View.GONE);
                adNative3.buttonView.setTag(position);
                adNative3.buttonView.setOnClickListener(buttonsEnabled == true ? this.removeClickListener : null);
                view = adNative3;
            } else if (data.getAdPatternType() == 1 || data.getAdPatternType() == 2) {
                AdNative2Image2Text adNative2 = new AdNative2Image2Text(context);
                adNative2.setTitle(data.getTitle());
                adNative2.setText(data.getDesc());
                adNative2.setMediaImage(data.getImgUrl());
                adNative2.setLogoImage(data.getIconUrl());

                adNative2.mediaView.setVisibility(View.GONE);
                adNative2.imageView.setVisibility(View.VISIBLE);

                adNative2.buttonView.setVisibility(buttonsEnabled == true ? View.VISIBLE : View.GONE);
                adNative2.buttonView.setTag(position);
                adNative2.buttonView.setOnClickListener(buttonsEnabled == true ? this.removeClickListener : null);
                view = adNative2;
            } else if (data.getAdPatternType() == 4) {//其他广告
                AdNative1Image2Text adNative1 = new AdNative1Image2Text(context);
                adNative1.setLogoImage(data.getIconUrl());
                adNative1.setTitle(data.getTitle());
                adNative1.setText(data.getDesc());
                adNative1.buttonView.setVisibility(buttonsEnabled == true ? View.VISIBLE : View.GONE);
                adNative1.buttonView.setTag(position);
                adNative1.buttonView.setOnClickListener(buttonsEnabled == true ? this.removeClickListener : null);
                view = adNative1;
            }
            if (view != null) {
                // The view is added to the holder before exposure is reported, so the reported
                // view is already inside the container.
                holder.frameLayout.addView(view);

                data.onExposured(view);

                view.setOnClickListener(new AdClick(data));

                // Type 2 always takes the AdNative2Image2Text branch, so the cast holds. An
                // unloaded video starts preloading and can be bound on a later bind once it has
                // loaded.
                if (data.getAdPatternType() == 2) {
                    if (data.isVideoLoaded()) {
                        ((AdNative2Image2Text) view).bindMediaView(data, true, false, autoPlayVideo);
                    } else {
                        data.preLoadVideo();
                    }
                }
            } else {
                //创建的视图为空
                NSLog.e(NativeMediaRecyclerAdapter.class.getSimpleName(), "生成视图失败", new Exception("不支持的类型:" + data.getAdPatternType()));
            }
        } catch (Exception ex) {
            // Failures, including a non-ad element at position, are logged and not rethrown. The
            // holder keeps whatever was added before the failure.
            NSLog.e(NativeMediaRecyclerAdapter.class.getSimpleName(), "生成视图失败", ex);
        }
    }

    /**
     * The position comes from the tag set in bindAdView. A failed removal is only printed.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                try {
                    removeItem((int) view.getTag());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Out-of-range positions are ignored. The item is removed before the ad at that key is
     * destroyed, and the map is then replaced by TsUtil.shiftPositions' result.
     */
    private void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        if (adsByPosition != null) {
            if (adsByPosition.get(position) != null) {
                adsByPosition.get(position).destroy();
            }
            adsByPosition = TsUtil.shiftPositions(adsByPosition, position);
        }

        // The single removed index is reported before the range refresh below.
        notifyItemRemoved(position);
        // 重新绑定剩余项，使按钮上的位置标记保持正确
        notifyItemRangeChanged(0, items.size());
    }

    /**
     * Wraps one ad so that taps anywhere on its view reach the ad's onClicked.
     */
    class AdClick implements View.OnClickListener {
        private NativeMediaADData adData;

        private AdClick(NativeMediaADData data) {
            this.adData = data;
        }

        @Override
        public void onClick(View view) {
            if (adData != null) {
                adData.onClicked(view);
            }
        }
    }
}
