/*
 * Feeds a list of Shop objects to a list view, one row per shop, showing its name and service.
 * Rows are inflated once and then recycled, and a ViewHolder stored in each row's tag keeps the
 * two TextViews so they need not be looked up again.
 */
package jp.quamerix.okica.machinaka;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quamerix.okica.machinaka.model.Shop;

public class ShopAdapter extends BaseAdapter {

    private ArrayList<Shop> arrayList;
    private LayoutInflater inflater;

    /**
     * The caller's list is kept by reference rather than copied, so getCount and getItem always
     * read its current contents.
     */
    ShopAdapter(Context c, ArrayList<Shop> arrayList) {
        inflater = LayoutInflater.from(c);
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Shop getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes when items are inserted or removed and cannot
        // identify a shop.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for recycling, so a new one is inflated and its
        // holder is attached.
        if (convertView == null) {
            // Passing a null parent means the layout's root parameters are ignored, and the lint
            // suppression above silences that warning.
            convertView = inflater.inflate(R.layout.shop_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.service = convertView.findViewById(R.id.service);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(getItem(position).getName());
        holder.service.setText(getItem(position).getService());
        return convertView;
    }

    /**
     * Static, so a holder does not keep a reference to the adapter.
     */
    private static class ViewHolder {
        TextView name;
        TextView service;
    }
}
