// Stand-in for the autoimageslider library, which no registry serves: only what the app calls.
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the slides of a SliderView, one view holder a slide. */
public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {
    private SliderView owner;

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract int getCount();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    public void notifyDataSetChanged() {
        if (owner != null) owner.showPage();
    }

    void attach(SliderView view) {
        owner = view;
    }
}
