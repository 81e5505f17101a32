/*
 * Feeds a list of log strings into a list view, one text row per entry, and reuses recycled rows
 * through a holder kept in the view's tag.
 */
package com.zalrotia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class LogsAdapter extends BaseAdapter
{

    private LayoutInflater mInflater;
    private List<String> mLogs;


    public LogsAdapter(Context ctx, List<String> logs)
    {
        mInflater = LayoutInflater.from(ctx);
        // The list is held by reference, so its size and entries are read live on every call.
        this.mLogs = logs;
    }

    @Override
    public int getCount()
    {
        return mLogs.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mLogs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        // A fresh row is inflated and its text view cached in the tag only when no recycled view
        // is passed in; otherwise the cached holder is reused.
        if (view == null)
        {
            view = mInflater.inflate(R.layout.item_logs, null);
            holder = new ViewHolder();
            holder.log = (TextView) view.findViewById(R.id.log_txt);
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.log.setText(mLogs.get(position));

        return view;
    }

    private static class ViewHolder
    {
        TextView log;
    }

}
