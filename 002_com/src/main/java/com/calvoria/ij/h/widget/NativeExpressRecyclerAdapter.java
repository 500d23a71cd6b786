/*
 * Adapts a RecyclerView whose items list holds caller rows plus ready-made ad Views, which
 * setAdPosition inserts at the map's key positions. Ad rows get an AdViewHolder wrapping an empty
 * FrameLayout. On bind, the ad View is moved out of any previous parent into that frame and, for a
 * NativeExpressADView, rendered. Data rows are created and bound by the subclass. removeADView
 * removes an entry, reworks the map through TsUtil.shiftPositions and notifies the view.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.util.ListContentType;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NativeExpressRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private List items = new ArrayList();
    private Context context;
    private Map<Integer,View> adPositions;


    public NativeExpressRecyclerAdapter(Context context){
        this.context = context;
    }

    /**
     * Keeps the caller's list, not a copy, and empties the previously held list when a different
     * one is passed.
     */
    public void setData(List items){
        if(this.items != items){
            this.items.clear();
        }
        this.items = items;
    }

    public void setAdPosition(Map<Integer,View> positions){
        // With no rows the view is notified, but the map is not stored.
        if(items == null || items.size() == 0){
            notifyDataSetChanged();
            return;
        }
        adPositions = positions;
        if(adPositions == null){
            return;
        }
        Set<Integer> ps = adPositions.keySet();
        int offset = -1 ;
        // Each insert moves every later row down by one. Example: [d0,d1] with keys 1 then 2 give
        // [d0,A,d1], then [d0,A,B,d1]. Keys past the current size, or with a null view, are
        // skipped.
        for(int i : ps){
            if(i >= 0 && i < items.size() && adPositions.get(i) != null){
                items.add(i,adPositions.get(i));
            }
        }
        notifyDataSetChanged();
    }

    public boolean isAd(int position){
        return adPositions != null && adPositions.get(position) != null ;
    }

    @Override
    public int getItemViewType(int position) {
        // Any View element counts as an ad row, and its ordinal returns as viewType in
        // onCreateViewHolder.
        if(items.get(position) instanceof View){
            return ListContentType.TYPE_AD.ordinal();
        }else {
            return ListContentType.TYPE_DATA.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad holders start as an empty FrameLayout, and the ad View itself is added at bind time.
        ListContentType type = ListContentType.values()[viewType];
        if(type == ListContentType.TYPE_AD){
            return new AdViewHolder(new FrameLayout(context));
        }else{
            return createViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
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

    private void bindAdViewHolder(AdViewHolder holder, int position){
        // Clearing the frame first drops whatever ad this recycled holder showed before. A View
        // can have only one parent, so it is detached from any other frame that still holds it
        // before it is added here.
        View view = (View)items.get(position) ;
        holder.frameLayout.removeAllViews();
        if(view.getParent() != null){
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
        }
        holder.frameLayout.addView(view);
        if(view instanceof NativeExpressADView){
            ((NativeExpressADView)view).render();
        }
    }

    /**
     * index must be within items, as List.remove throws otherwise. The range-changed call marks
     * rows from the top as changed so they rebind to their shifted entries.
     */
    public void removeADView(int index,View view){
        items.remove(index);
        if(adPositions != null){
            adPositions = TsUtil.shiftPositions(adPositions, index);
        }
        notifyItemRemoved(index);
        notifyItemRangeChanged(0, items.size() - 1);
    }

    class AdViewHolder extends RecyclerView.ViewHolder{
        public FrameLayout frameLayout ;
        public AdViewHolder(View view){
            super(view);
            // The cast holds because onCreateViewHolder builds every AdViewHolder around a
            // FrameLayout.
            frameLayout = (FrameLayout) view ;
        }
    }

    /**
     * Used for every view type other than the ad type.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent) ;

    public abstract void bindToViewHolder(RecyclerView.ViewHolder holder, int position) ;
}
