/*
 * Supplies list rows from three parallel lists of names, URLs and image addresses, which setArrays
 * must provide before the list asks for rows. Each row's views are looked up once and kept in a
 * holder stored in the row's tag. Each row shows its name, URL and position, an icon chosen by
 * menu.isListPref, and either an image loaded by Picasso or the launcher icon when the address is
 * empty.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class listAdapter extends BaseAdapter {

    private ArrayList<String> ar_images;
    private ArrayList<String> ar_names;
    private ArrayList<String> ar_urls;
    private Context context;

    listAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The row count comes from the name list alone, so the URL and image lists must be at
        // least as long.
        return ar_names.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"SetTextI18n", "InflateParams", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OneItem oneItem;

        // A view is inflated only when no recycled one is offered; otherwise the holder in the tag
        // avoids repeating the findViewById lookups.
        if (convertView == null) {
            oneItem = new OneItem();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout parameters on the item layout's root
            // are not applied.
            convertView = layoutInflater.inflate(R.layout.item, null);

            oneItem.itemName = convertView.findViewById(R.id.itemName);
            oneItem.itemUrl = convertView.findViewById(R.id.itemUrl);
            oneItem.itemPosition = convertView.findViewById(R.id.itemPosition);
            oneItem.itemImage = convertView.findViewById(R.id.itemImage);
            oneItem.itemPref = convertView.findViewById(R.id.itemPref);

            convertView.setTag(oneItem);
        } else {
            oneItem = (OneItem) convertView.getTag();
        }
        oneItem.itemName.setText(ar_names.get(position));
        oneItem.itemUrl.setText(ar_urls.get(position));
        // The position is written as text so that the row carries its own index.
        oneItem.itemPosition.setText(position + "");

        if (menu.isListPref){
            oneItem.itemPref.setImageResource(R.mipmap.ic_minus);
        }else{
            oneItem.itemPref.setImageResource(R.mipmap.ic_pref);
        }

        // An empty address sets the launcher icon explicitly, so a recycled row never keeps the
        // previous row's picture.
        if (!ar_images.get(position).equals("")) {
            Picasso.get().load(ar_images.get(position)).into(oneItem.itemImage);
        }else{
            oneItem.itemImage.setImageResource(R.mipmap.ic_launcher);
        }

        return convertView;
    }

    /**
     * The lists are stored by reference, so later changes to them show up the next time rows are
     * drawn.
     */
    void setArrays(ArrayList<String> ar_names, ArrayList<String> ar_urls, ArrayList<String> ar_images) {
        this.ar_images = ar_images;
        this.ar_names = ar_names;
        this.ar_urls = ar_urls;
    }

    /**
     * Holds one row's views so that recycled rows can be refilled without searching the view tree
     * again.
     */
    class OneItem {
        TextView itemName;
        TextView itemUrl;
        TextView itemPosition;
        ImageView itemImage;
        ImageView itemPref;
    }
}
