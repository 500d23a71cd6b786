/*
 * Adapts a ListView-style list that mixes caller rows with native ad entries, all held in one
 * items list. setAdPosition inserts NativeADDataRef objects into that list at the map's keys.
 * getItemViewType then tells the two kinds apart by type, and getView either builds an ad view
 * from the ad's pattern type or hands data rows to the subclass's bindToViewHolder. When the
 * delete button is enabled, each ad's button carries its position as a tag, and a click removes
 * that entry and replaces the position map with what TsUtil.shiftPositions returns. setData must
 * come before setAdPosition, since ads are inserted only into a non-empty list.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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

public abstract class NativeCustomBaseAdapter extends BaseAdapter{
    
    /**
     * Data rows and inserted ads sit side by side here, so every position used by the adapter
     * counts both kinds.
     */
    private List items = new ArrayList();
    private Context context;
    private Map<Integer,NativeADDataRef> adPositions;
    private boolean showAdButton;
    /**
     * Shared by every ad's delete button. The tag set in createAdView is the row position, cast
     * back to int here. A missing tag is ignored, and any exception from the cast or the removal
     * is printed rather than thrown.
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


    public NativeCustomBaseAdapter(Context context){
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy. When a different list is passed, the list held
     * before is emptied first, while passing the same list again leaves it intact. No refresh is
     * requested here.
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
        // The button flag is stored even when the method returns early below.
        this.showAdButton = showAdButton;
        // With no rows there is nowhere to insert, so the map is not stored and no refresh
        // happens.
        if(items == null || items.size() == 0){
            return;
        }
        adPositions = positions;
        if(adPositions == null){
            return;
        }
        Set<Integer> ps = adPositions.keySet();
        int offset = -1 ;
        // Keys are applied in the map's iteration order, and each insert moves every later row
        // down by one. Example: rows [d0..d4] with ads keyed 1 then 3 give [d0,A,d1,d2,d3,d4],
        // then [d0,A,d1,B,d2,d3,d4]. The bound is checked against the current, growing size, and
        // null values are skipped.
        for(int i : ps){
            if(i >= 0 && i < items.size() && adPositions.get(i) != null){
                items.add(i,adPositions.get(i));//包含的NativeADDataRef
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @param position 列表中的位置
     * */
    public boolean isAd(int position){
        // Answers from the position map rather than from items, so it follows the keys as last
        // reworked by removeItem.
        return adPositions != null && adPositions.get(position) != null ;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ListContentType constant keeps the ordinals returned by
        // getItemViewType in range.
        return ListContentType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof NativeADDataRef){
            return ListContentType.TYPE_AD.ordinal();
        }else {
            return ListContentType.TYPE_DATA.ordinal();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return  items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Maps the ordinal back to its constant. Ad rows are built anew by createAdView, and
        // convertView goes to the subclass only for data rows.
        ListContentType type = ListContentType.values()[getItemViewType(position)] ;
        if(type == ListContentType.TYPE_AD){
            return createAdView(position);
        }else{
            return bindToViewHolder(position, convertView, parent);
        }
    }

    /**
     * Returns null when the pattern type matches no branch or any step throws; both cases are
     * logged.
     */
    private View createAdView(int position){
        ViewGroup view = null;
        try{
            NativeADDataRef adItem = (NativeADDataRef)items.get(position) ;
            // Pattern type 3 gets the multi-image layout fed from getImgList. Types 1 and 2 share
            // the big-image layout with its media view hidden, and type 4 gets the icon-with-text
            // layout.
            if(adItem.getAdPatternType() == 3){
                AdNative3Image adNative = new AdNative3Image(context);
                adNative.setText(adItem.getDesc());
                adNative.setTitle(adItem.getTitle());
                adNative.setImages(adItem.getImgList());
                // The delete button is shown and wired only when showAdButton is set. Its tag is
                // the position in items that buttonClickListener passes to removeItem.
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
                // Reports the view to the ad object as shown, then routes clicks on the whole view
                // to onClicked through AdClick.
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
        return view;
    }

    /**
     * Holds one ad, so each built view reports clicks for its own entry. A null ad makes clicks do
     * nothing.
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
        // Out-of-range indices are ignored. After the removal the map is replaced by what
        // shiftPositions returns for the removed index. The whole list is then redrawn, so every
        // button tag is set again from the new positions.
        if(index >= 0 && index < items.size()){
            items.remove(index);
            if(adPositions != null){
                adPositions = TsUtil.shiftPositions(adPositions, index);
            }
            notifyDataSetChanged();
        }
    }

    public abstract View bindToViewHolder(int position, View convertView, ViewGroup parent) ;
}
