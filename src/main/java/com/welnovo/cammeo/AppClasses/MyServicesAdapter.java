/*
 * Binds archived service records to list rows showing the id, end date and time, start and end
 * address with city, price, distance and a details button. getView inflates each row once, keeps
 * its child views in a Holder set as the row's tag, and refills every field on each call. The
 * details button is shown only for finished services; it reports ACTION_SERVICE_DETAILS and the
 * record through ButtonClicked to the registered OnButtonClicked. The adapter holds the caller's
 * list itself, so refill and addItem change that list.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.ServiceArchive;
import com.welnovo.cammeo.R;

import java.util.List;

public class MyServicesAdapter extends BaseAdapter {

    /**
     * Caches one row's child views so that reused rows skip findViewById.
     */
    static class Holder {
        TextView tvServicesId;
        TextView tvServiceTime;
        TextView tvFromAddress;
        TextView tvFromCity;
        TextView tvToAddress;
        TextView tvToCity;
        TextView tvPrice;
        TextView tvDistance;
        Button btnDetails;
    }

    public static final int ACTION_SERVICE_DETAILS = 1;

    private int layoutResourceId;
    private Context context;
    private List<ServiceArchive> data;

    private OnButtonClicked mOnButtonClicked;
    public interface OnButtonClicked {
        void onButtonClicked(int action, ServiceArchive record);
    }

    public MyServicesAdapter(Context context, int layoutResourceId, List<ServiceArchive> data, OnButtonClicked onButtonClicked) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.mOnButtonClicked = onButtonClicked;
    }

    /**
     * Replaces the contents in place and redraws; given the adapter's own list it ends up empty,
     * since clear runs first.
     */
    public void refill(List<ServiceArchive> data) {
        this.data.clear();
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void addItem(ServiceArchive item){
        this.data.add(item);
        this.notifyDataSetChanged();
    }

    @Override
    public ServiceArchive getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        try {
            return data.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the service id as the row id.
        return data.get(position).services_id;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {

        MyServicesAdapter.Holder holder;

        if(row == null)
        {
            // Needs an Activity as context; any other Context fails this cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                row.setClipToOutline(true);
            }
            holder = new MyServicesAdapter.Holder();

            holder.tvServicesId = row.findViewById(R.id.tvServicesId);
            holder.tvServiceTime = row.findViewById(R.id.tvDateTime);
            holder.tvFromAddress = row.findViewById(R.id.tvFromAddress);
            holder.tvFromCity = row.findViewById(R.id.tvFromCity);
            holder.tvToAddress = row.findViewById(R.id.tvToAddress);
            holder.tvToCity = row.findViewById(R.id.tvToCity);
            holder.tvPrice = row.findViewById(R.id.tvPrice);
            holder.tvDistance = row.findViewById(R.id.tvDistance);
            holder.btnDetails = row.findViewById(R.id.btnServiceDetails);

            row.setTag(holder);
        }
        else
        {
            holder = (MyServicesAdapter.Holder)row.getTag();
        }

        // A service id of 42 shows as #42.
        holder.tvServicesId.setText("#" + String.valueOf(data.get(position).services_id));
        // An empty end date blanks the field; otherwise date and time are joined, so D and T give
        // "D | T".
        holder.tvServiceTime.setText(data.get(position).date_service_end.equals("") ? "" : (data.get(position).date_service_end + " | " + data.get(position).time_service_end));
        // A house number of "" or "0" counts as absent, and the address shows alone; house number
        // 12 on address A gives "A 12". The destination line below follows the same rule.
        holder.tvFromAddress.setText(data.get(position).from_house_no.equals("") || data.get(position).from_house_no.equals("0") ? data.get(position).from_address : (data.get(position).from_address + " " + data.get(position).from_house_no));
        holder.tvFromCity.setText(data.get(position).from_city);
        holder.tvToAddress.setText(data.get(position).to_house_no.equals("") || data.get(position).to_house_no.equals("0") ? data.get(position).to_address : (data.get(position).to_address + " " + data.get(position).to_house_no));
        holder.tvToCity.setText(data.get(position).to_city);
        // Price and currency are joined with one space, so 25 and C give "25 C".
        holder.tvPrice.setText(String.valueOf(data.get(position).price) + " " + data.get(position).currency);
        // A zero distance leaves the field blank; a distance of 7 shows as "7 km".
        holder.tvDistance.setText(data.get(position).distance != 0 ? String.valueOf(data.get(position).distance) + " km" : "");


        // GONE removes the button from the layout for unfinished services, and a gone view gets no
        // clicks, so the listener set below fires only for finished ones.
        holder.btnDetails.setVisibility(data.get(position).finished ? View.VISIBLE : View.GONE);
        // Reset on every bind so that a reused row reports the record now at this position.
        holder.btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClicked(ACTION_SERVICE_DETAILS, data.get(position));
            }
        });
        return row;
    }


    public void setOnButtonClicked(OnButtonClicked onButtonClicked) {
        this.mOnButtonClicked = onButtonClicked;
    }

    /**
     * Drops the click while no listener is set.
     */
    public void ButtonClicked(int action, ServiceArchive record) {
        if(mOnButtonClicked != null)
            mOnButtonClicked.onButtonClicked(action, record);
    }
}
