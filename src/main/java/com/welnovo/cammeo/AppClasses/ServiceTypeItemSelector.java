/*
 * Builds one selectable card for a service type, showing its name, its price or price range, and a
 * car image. Create must run first: it inflates the layout, fills the fields from the given type
 * and returns the same object, so construction and setup chain in one expression. getView hands
 * the card to the caller to place, and SetSelected later switches its look between selected and
 * unselected.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

public class ServiceTypeItemSelector {
    private Context context;
    private View view;
    private LayoutInflater inflater;

    private TextView tvName;
    private TextView tvPrice;
    public ImageView imgServiceInfo;
    public ImageView imgServiceTypeCar;

    public CalculatePriceServiceType serviceType;

    public ServiceTypeItemSelector Create(Context context, CalculatePriceServiceType serviceType) {
        this.context = context;
        this.serviceType = serviceType;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller attaches the returned view, and the layout_
        // attributes on the root are not applied.
        view = inflater.inflate(R.layout.layout_service_type_item, null);

        imgServiceTypeCar = view.findViewById(R.id.imgServiceTypeCar);
        tvName = view.findViewById(R.id.tvServiceTypeName);
        tvPrice = view.findViewById(R.id.tvServiceTypePrice);
        imgServiceInfo = view.findViewById(R.id.imgServiceTypeDetails);

        tvName.setText(this.serviceType.name);
        // A discounted price shows in red and uses the discounted pair; equal low and high values
        // show once, so 10 and 10 in C give "10 C", while 10 and 15 give "10 - 15 C".
        if(this.serviceType.discount_applied) {
            tvPrice.setTextColor(context.getResources().getColor(R.color.red));
            tvPrice.setText(this.serviceType.price_w_discount == this.serviceType.price_w_discount_max ? String.valueOf(this.serviceType.price_w_discount) + " " + this.serviceType.currency : String.valueOf(this.serviceType.price_w_discount) + " - " + String.valueOf(this.serviceType.price_w_discount_max) + " " + this.serviceType.currency);
        } else {
            tvPrice.setTextColor(context.getResources().getColor(R.color.text_color_black));
            tvPrice.setText(this.serviceType.price == this.serviceType.price_max ? String.valueOf(this.serviceType.price) + " " + this.serviceType.currency : String.valueOf(this.serviceType.price) + " - " + String.valueOf(this.serviceType.price_max) + " " + this.serviceType.currency);
        }
        imgServiceTypeCar.setImageResource(serviceType.img_resource);

        return this;
    }

    public View getView() {
        return view;
    }

    public void SetSelected(boolean selected) {

        int padding = GlobalApplicationClass.DpToPx(context, 12);
        // Setting a background can replace the view's padding with the drawable's own, so the 12
        // dp padding is applied after it.
        view.setBackgroundResource(selected ? R.drawable.dialog_background_shadow : R.drawable.dialog_background);
        // Unselected cards fade to 0.7; each child also gets 0.7 on top of its parent's alpha, so
        // those children draw at about 0.49.
        float alpha = selected ? 1.0f : 0.7f;
        view.setPadding(padding, padding, padding, padding);
        view.setAlpha(alpha);
        tvName.setAlpha(alpha);
        tvPrice.setAlpha(alpha);
        imgServiceInfo.setAlpha(alpha);
        imgServiceTypeCar.setAlpha(alpha);

    }
}
