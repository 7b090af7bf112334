/*
 * Binds a list of card records to reusable list rows showing brand, masked number, a shared-user
 * count and a share icon. getView inflates a row once, keeps its child views in a Holder stored as
 * the row's tag, and refills them on every call, including for reused rows. Taps on the user count
 * or the share icon go through ButtonClicked to the one registered OnButtonClicked, with
 * ACTION_USERS or ACTION_SHARE and the card at that position. The adapter keeps the very list it
 * was given, so refill and addItem also change the caller's list.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.R;

import java.util.List;

public class CreditCardAdapter extends BaseAdapter {

    /**
     * Holds one row's looked-up child views so that a reused row skips the findViewById calls.
     */
    static class Holder {
        TextView tvSharedUserCount;
        TextView tvCardBrand;
        TextView tvCardPAN;
        ImageView imgShare;
    }

    public static final int ACTION_USERS = 1;
    public static final int ACTION_SHARE = 2;

    private int layoutResourceId;
    private Context context;
    private List<CardItem> data;

    /**
     * When false, the share icon stays hidden even for cards the user owns.
     */
    private boolean shareVisible = true;

    private OnButtonClicked mOnButtonClicked;
    public interface OnButtonClicked {
        void onButtonClicked(int action, CardItem record);
    }

    public CreditCardAdapter(Context context, int layoutResourceId, List<CardItem> data, OnButtonClicked onButtonClicked, boolean showShare){
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.mOnButtonClicked = onButtonClicked;
        shareVisible = showShare;
    }

    /**
     * Replaces the contents in place and redraws; passing the adapter's own list leaves it empty,
     * since clear runs before addAll.
     */
    public void refill(List<CardItem> data) {
        this.data.clear();
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void addItem(CardItem item){
        this.data.add(item);
        this.notifyDataSetChanged();
    }

    @Override
    public CardItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows instead of throwing.
        try {
            return data.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        Holder holder;

        if(row == null)
        {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Clips the row's content to its background outline, a call that needs API 21 or
                // later.
                row.setClipToOutline(true);
            }
            holder = new Holder();

            holder.imgShare = row.findViewById(R.id.imgShareCard);
            holder.tvCardBrand = row.findViewById(R.id.tvCardBrand);
            holder.tvCardPAN = row.findViewById(R.id.tvCardPAN);
            holder.tvSharedUserCount = row.findViewById(R.id.tvSharedUserCount);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        holder.tvCardBrand.setText(data.get(position).card_brand);
        holder.tvCardPAN.setText(data.get(position).card_masked_pan);

        // Hidden for a card with no users; otherwise the text replaces the [user-count] token in
        // the string resource with the list size, so three users put 3 in its place.
        holder.tvSharedUserCount.setVisibility(data.get(position).cardUsers.size() == 0 ? View.GONE : View.VISIBLE);
        holder.tvSharedUserCount.setText(context.getString(R.string.shared_with_x_users).replace("[user-count]", String.valueOf(data.get(position).cardUsers.size())));

        // Listeners are set again on every bind so that a reused row reports the card now at this
        // position, not the one it first showed.
        holder.tvSharedUserCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClicked(ACTION_USERS, data.get(position));
            }
        });

        // The icon shows only for owned cards while sharing is on; INVISIBLE keeps its space in
        // the layout so rows stay aligned.
        if(data.get(position).owner && shareVisible) {
            holder.imgShare.setVisibility(View.VISIBLE);
            holder.imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonClicked(ACTION_SHARE, data.get(position));
                }
            });
        } else {
            holder.imgShare.setVisibility(View.INVISIBLE);
        }

        holder.imgShare.setEnabled(data.get(position).owner);

        return row;
    }

    public void setOnButtonClicked(OnButtonClicked onButtonClicked) {
        this.mOnButtonClicked = onButtonClicked;
    }

    /**
     * Does nothing while no listener is set.
     */
    public void ButtonClicked(int action, CardItem cardItem) {
        if(mOnButtonClicked != null)
            mOnButtonClicked.onButtonClicked(action, cardItem);
    }
}
