/*
 * Pages a ViewPager through a list of ready-made views, with each page's key being the view
 * itself. instantiateItem adds the view to the container and returns it, isViewFromObject compares
 * by identity, and destroyItem removes the view at that position.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class Pager extends PagerAdapter {

    /**
     * The caller's list is kept by reference, so its changes show up after notifyDataSetChanged.
     */
    private List<View>views;
    private Context context;

    public Pager(List<View> views,Context context){
        this.views=views;
        this.context=context;
    }

    public View getView(int position){
        return views.get(position);
    }

    public List<View> getViews() { return views; }

    @Override
    public int getCount(){
        return views.size();
    }

    @Override
    public void destroyItem(ViewGroup container,int position,Object object){
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container,int position){
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public int getItemPosition(Object object){
        for (int i=0;i<getCount();i++) {
            if (object==views.get(i))
                return i;
        }

        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position){
        // Titles are 1-based; position 0 gives "View 1".
        return"View "+(position+1);
    }

    @Override
    public boolean isViewFromObject(View view,Object object){
        return view==object;
    }
}
