/*
 * Shows each category name as a plain text row and marks the selected one in yellow. A tap moves
 * the selection and passes the new index and category to a CategorySelectionHandler, which stores
 * the index in the fragment's MaskStateHolder, fills the mask panel with that category's masks and
 * scrolls the panel back to its start.
 */
package com.renlenex.camera2.masks;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenex.camera2.view.CameraFragment;

import java.util.List;

/**
 * Lists the mask categories; a tap selects one and tells the listener.
 */
public class MaskCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<MaskCategory> categories;
    /**
     * Index of the highlighted row; it stays in step with selectedCategory because setPosition is
     * the only place that writes either.
     */
    private int position;
    public MaskCategory selectedCategory;
    public CategorySelectionHandler listener;

    public MaskCategoryAdapter(List<MaskCategory> categories) {
        this.categories = categories;
        // On an empty list nothing is selected, so selectedCategory stays null and position stays
        // 0.
        setPosition(0);
    }

    public void setPosition(int position) {
        // An index past the end is ignored and the previous choice is kept; with 3 categories,
        // setPosition(5) changes nothing.
        if (position < categories.size()) {
            this.position = position;
            selectedCategory = categories.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setTextSize(18.0f);
        text.setPadding(24, 16, 24, 16);
        // ViewHolder is abstract, so an empty anonymous subclass is enough to wrap the TextView.
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {
        TextView text = (TextView) holder.itemView;
        text.setText(categories.get(index).name);
        text.setTextColor(index == position ? Color.YELLOW : Color.WHITE);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current position instead of the bound index, because a recycled holder
                // may now show another row; it is negative while the adapter is being updated.
                int clicked = holder.getAdapterPosition();
                if (clicked < 0) {
                    return;
                }
                setPosition(clicked);
                // Redraws every row so that the old selection loses its yellow and the new one
                // gains it.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onCategorySelected(clicked, selectedCategory);
                }
            }
        });
    }

    /**
     * Shows the chosen category's masks in the mask panel and remembers the choice.
     */
    public static class CategorySelectionHandler {
        private final CameraFragment fragment;
        private final RecyclerView maskPanel;

        public CategorySelectionHandler(CameraFragment fragment, RecyclerView maskPanel) {
            this.fragment = fragment;
            this.maskPanel = maskPanel;
        }

        public void onCategorySelected(int position, MaskCategory category) {
            CameraFragment.getMaskStateHolder(fragment).selectedPosition = position;
            CameraFragment.getMaskPanelAdapter(fragment).updateMasks(category);
            // Shows the new category from its first mask rather than keeping the old scroll
            // offset.
            maskPanel.scrollToPosition(0);
        }
    }
}
