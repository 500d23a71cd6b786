/*
 * Adapts a RecyclerView whose items list mixes caller rows with native ad entries, which
 * setAdPosition inserts at the positions given as map keys. Ad rows get an AdViewHolder that wraps
 * an empty FrameLayout. On each bind, bindAdViewHolder empties that frame and fills it with a
 * layout chosen by the ad's pattern type, while data rows are created and bound by the subclass
 * through createViewHolder and bindToViewHolder. With the delete button enabled, each ad button is
 * tagged with its position, and a click removes the entry, reworks the map through
 * TsUtil.shiftPositions and notifies the view. setData must run before setAdPosition for any ad to
 * be inserted.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.util.ListContentType;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NativeCustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Holds data rows and ads together, and adapter positions index this list directly.
     */
    private List items = new ArrayList();
    private Context context;
    private Map<Integer,NativeADDataRef> adPositions;
    private boolean showAdButton;
    /**
     * Handles every ad delete button. The tag is the bound position, cast back to int. A missing
     * tag is ignored, and exceptions from the cast or the removal are printed, not thrown.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null){
                try{
                    removeItem((int) v.getTag());
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    };


    public NativeCustomRecyclerAdapter(Context context){
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, and empties the list held before when a different one is
     * passed. No notification is sent here.
     */
    public void setData(List items){
        if(this.items != items){
            this.items.clear();
        }
        this.items = items;
    }

    /**
     *
     * @param showAdButton  是否显示广告按钮（可以点击广告删除，默认关闭)
     */
    public void setAdPosition(Map<Integer,NativeADDataRef> positions,boolean showAdButton){
        // Stored even on the early returns below.
        this.showAdButton = showAdButton;
        // An empty or absent list leaves the map unstored and sends no notification.
        if(items == null || items.size() == 0){
            return;
        }
        adPositions = positions;
        if(adPositions == null){
            return;
        }
        Set<Integer> ps = adPositions.keySet();
        int offset = -1 ;
        // Each insert moves every later row down by one, so keys apply against the list as already
        // grown. Example: [d0,d1,d2] with keys 0 then 2 give [A,d0,d1,d2], then [A,d0,B,d1,d2].
        // Keys out of the current bounds, or with a null value, are skipped.
        for(int i : ps){
            if(i >= 0 && i < items.size() && adPositions.get(i) != null){
                items.add(i,adPositions.get(i));//包含的NativeADDataRef
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @param position RecyclerView 中的位置
     * */
    public boolean isAd(int position){
        // Looks only at the position map, which removeItem reworks, not at the contents of items.
        return adPositions != null && adPositions.get(position) != null ;
    }

    @Override
    public int getItemViewType(int position) {
        // Any NativeADDataRef in the list is an ad row. The ordinal returned here comes back as
        // viewType in onCreateViewHolder.
        if(items.get(position) instanceof NativeADDataRef){
            return ListContentType.TYPE_AD.ordinal();
        }else {
            return ListContentType.TYPE_DATA.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad holders start as an empty FrameLayout made from the adapter's context, and their
        // content is added at bind time. Every other type goes to the subclass.
        ListContentType type = ListContentType.values()[viewType];
        if(type == ListContentType.TYPE_AD){
            return new AdViewHolder(new FrameLayout(context));
        }else{
            return createViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, so the holder made for the row's view type decides
        // which binder runs.
        if (holder instanceof AdViewHolder) {
            bindAdViewHolder((AdViewHolder)holder, position);
        }else{
            bindToViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Builds a fresh ad view on every bind. Clearing the frame first keeps a recycled holder from
     * showing its previous ad beside the new one.
     */
    private void bindAdViewHolder(AdViewHolder holder, int position){
        try{
            NativeADDataRef adItem = (NativeADDataRef)items.get(position) ;
            holder.frameLayout.removeAllViews();
            ViewGroup view = null;
            // Pattern type 3 uses the multi-image layout. Types 1 and 2 use the big-image layout
            // with the media view hidden and the image view shown, and type 4 uses the
            // icon-with-text layout. Other values leave view null, and only a log line is written.
            if(adItem.getAdPatternType() == 3){
                AdNative3Image adNative = new AdNative3Image(context);
                adNative.setText(adItem.getDesc());
                adNative.setTitle(adItem.getTitle());
                adNative.setImages(adItem.getImgList());
                // The button is shown and given buttonClickListener only when showAdButton is set.
                // Its tag records this bind's position for removeItem.
                adNative.buttonView.setVisibility(showAdButton ? View.VISIBLE : View.GONE);
                adNative.buttonView.setTag(position);
                adNative.buttonView.setOnClickListener(showAdButton ? buttonClickListener : null);
                view = adNative ;
            }else if(adItem.getAdPatternType() == 2 || adItem.getAdPatternType() == 1){
                AdNative2Image2Text adNative = new AdNative2Image2Text(context);
                adNative.setTitle(adItem.getTitle());
                adNative.setText(adItem.getDesc());
                adNative.setBigImage(adItem.getImgUrl());
                adNative.setLogoImage(adItem.getIconUrl());
                adNative.mediaView.setVisibility(View.GONE);
                adNative.imageView.setVisibility(View.VISIBLE);
                adNative.buttonView.setVisibility(showAdButton ? View.VISIBLE : View.GONE);
                adNative.buttonView.setTag(position);
                adNative.buttonView.setOnClickListener(showAdButton ? buttonClickListener : null);
                view = adNative ;
            }else if(adItem.getAdPatternType() == 4){
                AdNative1Image2Text adNative = new AdNative1Image2Text(context);
                adNative.setLogoImage(adItem.getIconUrl());
                adNative.setTitle(adItem.getTitle());
                adNative.setText(adItem.getDesc());
                adNative.buttonView.setVisibility(showAdButton ? View.VISIBLE : View.GONE);
                adNative.buttonView.setTag(position);
                adNative.buttonView.setOnClickListener(showAdButton ? buttonClickListener : null);
                view = adNative ;
            }
            if(view != null){
                // The view is placed in the frame before it is reported as shown. Clicks on it
                // then reach onClicked through AdClick.
                holder.frameLayout.addView(view);
                adItem.onExposured(view);
                view.setOnClickListener(
                        new AdClick(adItem)
                );
            }else{
                NSLog.e("NativeCustomRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + adItem.getAdPatternType()));
            }
        }catch (Exception e){
            NSLog.e("NativeCustomRecyclerAdapter", "生成视图失败", e);
        }
    }

    /**
     * The cast holds because onCreateViewHolder builds every AdViewHolder around a FrameLayout.
     */
    class AdViewHolder extends RecyclerView.ViewHolder{
        public FrameLayout frameLayout ;
        public AdViewHolder(View view){
            super(view);
            frameLayout = (FrameLayout) view ;
        }
    }

    /**
     * Binds one ad to the click listener of its own view. A null ad makes clicks do nothing.
     */
    class AdClick implements View.OnClickListener{
        private NativeADDataRef adData;

        private AdClick(NativeADDataRef adData){
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if(adData != null){
                adData.onClicked(v);
            }
        }
    }

    /**
     * 点击广告按钮时移除该项
     * @param index items的位置
     *
     * */
    private void removeItem(int index){
        // Out-of-range indices are ignored. notifyItemRemoved drops the row, and the range-changed
        // call then marks rows from the top as changed so they rebind and their button tags take
        // the shifted positions. Example: removing index 2 of 6 leaves 5 items and marks 4 rows
        // from 0.
        if(index >= 0 && index < items.size()){
            items.remove(index);
            if(adPositions != null){
                adPositions = TsUtil.shiftPositions(adPositions, index);
            }
            notifyItemRemoved(index);
            notifyItemRangeChanged(0, items.size() - 1);
        }
    }

    /**
     * Used for every view type other than the ad type.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent) ;

    public abstract void bindToViewHolder(RecyclerView.ViewHolder holder, int position) ;
}
