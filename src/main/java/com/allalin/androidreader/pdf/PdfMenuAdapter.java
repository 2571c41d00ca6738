/*
 * Feeds a RecyclerView with the PDF outline. setMenuItem swaps in the item list and the listener,
 * and rows are plain TextViews built in code. onBindViewHolder paints each row with the current
 * foreground color, so setForegroundColor only has to trigger a rebind.
 */
package com.allalin.androidreader.pdf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The PDF outline menu: one text row per item in the foreground color; a tap on a "toc" row reports
 * its title and position.
 */
public class PdfMenuAdapter extends RecyclerView.Adapter<PdfMenuAdapter.ViewHolder> {
    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuItem, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before setMenuItem is called.
     */
    private List<PdfMenuItem> menuItems = new ArrayList<>();
    private MenuItemSelectedListener listener;
    private int foregroundColor;

    public PdfMenuAdapter(Context context) {
        this.context = context;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
        // Rebinds every visible row so the new color is applied; the views themselves are not
        // rebuilt.
        notifyDataSetChanged();
    }

    public void setMenuItem(List<PdfMenuItem> items, MenuItemSelectedListener listener) {
        TMLog.ed(getClass(), "setMenuItem");
        // The given list is kept as is, so the item count and click lookups follow that list.
        this.menuItems = items;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView title = new TextView(context);
        // Converts 12 dp to pixels for this display, e.g. 24 px at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewHolder holder = new ViewHolder(title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because the
                // holder is reused for other rows. NO_POSITION occurs while the adapter is
                // updating.
                int position = holder.getAdapterPosition();
                // Only toc rows report a selection; spacer rows and other types ignore taps.
                if (position == RecyclerView.NO_POSITION || !"toc".equals(menuItems.get(position).getType())) return;
                listener.menuItemSelected(menuItems.get(position).getTitle(), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(menuItems.get(position).getTitle());
        // Set on every bind, so rows rebound after setForegroundColor pick up the new color.
        holder.title.setTextColor(foregroundColor);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }
}
