/*
 * Adapts a ListView-style list where ad entries are ready-made View objects, which setAdPosition
 * inserts into the caller's items list at the map's key positions. Any View element is treated as
 * an ad row. getView returns that view itself after detaching it from a previous parent and, for a
 * NativeExpressADView, rendering it. Other rows go to the subclass's bindToViewHolder.
 * removeADView drops an entry and has TsUtil.shiftPositions rework the position map.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvoria.ij.h.util.ListContentType;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NativeExpressBaseAdapter extends BaseAdapter {

    private List items = new ArrayList();
    private Context context;
    private Map<Integer,View> adPositions;


    public NativeExpressBaseAdapter(Context context){
        this.context = context;
    }

    /**
     * Holds the caller's list itself, and empties the previously held list when a different one is
     * passed.
     */
    public void setData(List items){
        if(this.items != items){
            this.items.clear();
        }
        this.items = items;
    }

    public void setAdPosition(Map<Integer,View> positions){
        // An empty or absent list is refreshed, but the map is not stored.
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
        // Each insert shifts later rows down by one, so later keys land in the grown list. Keys
        // outside the current bounds, or with a null view, are skipped.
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
        // Any View in items takes the ad branch, so a data row that is itself a View would be
        // shown as an ad.
        if(items.get(position) instanceof View){
            return ListContentType.TYPE_AD.ordinal();
        }else {
            return ListContentType.TYPE_DATA.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ListContentType.values().length;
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
        ListContentType type = ListContentType.values()[getItemViewType(position)] ;
        if(type == ListContentType.TYPE_AD){
            return prepareAdView(position);
        }else{
            return bindToViewHolder(position, convertView, parent);
        }
    }

    /**
     * A View can have only one parent, so it is taken out of the row it last sat in before the
     * list attaches it again. render() runs on every call for express ad views.
     */
    private View prepareAdView(int position){
        View view = (View)items.get(position) ;
        if(view.getParent() != null){
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
        }
        if(view instanceof NativeExpressADView){
            ((NativeExpressADView)view).render();
        }
        return view ;
    }

    /**
     * index must lie within items, since List.remove throws otherwise. The map is replaced by what
     * shiftPositions returns for that index, and the whole list is redrawn.
     */
    public void removeADView(int index,View view){
        items.remove(index);
        if(adPositions != null){
            adPositions = TsUtil.shiftPositions(adPositions, index);
        }
        notifyDataSetChanged();
    }

    public abstract View bindToViewHolder(int position, View convertView, ViewGroup parent) ;
}
