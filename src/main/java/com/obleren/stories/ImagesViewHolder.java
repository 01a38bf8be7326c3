/*
 * Binds one grid cell, an ImageView filled by Picasso from a URL, and forwards its tap and long
 * press with the current adapter position to a ClickListener. The listener must be set before the
 * first touch, since both handlers call it without a null check.
 */
package com.obleren.stories;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A grid thumbnail. Taps and long presses are handed to the ClickListener with the item's position.
 */
public class ImagesViewHolder extends RecyclerView.ViewHolder {

    private ClickListener clickListener;

    public ImagesViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the item is being removed or awaits layout, getAdapterPosition gives
                // NO_POSITION (-1), and that value is passed on as it is.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(view, getAdapterPosition());
                // Consuming the long press stops a click from following it.
                return true;
            }
        });
    }

    void setDownloadUrl(String downloadUrl) {
        Picasso.with(itemView.getContext()).load(downloadUrl).into((ImageView) itemView);
    }

    void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    interface ClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
