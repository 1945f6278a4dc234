/*
 * Shows share targets as rows, each with an icon and a label taken from resource ids on a
 * ShareItem. The icon is loaded through Glide and the label through the context's string lookup.
 * The adapter keeps the list it was given, and one inflater, created on first use, builds every
 * row.
 */
package garteto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.palabs.camera.R;
import garteto.share.ShareItem;

import java.util.ArrayList;

public final class ShareAdapter extends RecyclerView.Adapter
{
  private Context context;
  /**
   * This empty list is replaced by the constructor argument, which is kept as passed rather than
   * copied.
   */
  private ArrayList<ShareItem> items = new ArrayList();
  private LayoutInflater inflater = null;
  
  public ShareAdapter(ArrayList<ShareItem> items, Context context)
  {
    this.context = context;
    this.items = items;
  }
  
  public final int getItemCount()
  {
    return this.items.size();
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    ShareViewHolder viewHolder = (ShareViewHolder)holder;
    // The icon is a drawable resource id, boxed for Glide, loaded as a Drawable and passed through
    // DrawableTransitionOptions, which by default adds no transition.
    Glide.with(this.context).as(Drawable.class).transition(new DrawableTransitionOptions()).load(Integer.valueOf(this.items.get(position).iconRes)).into(viewHolder.icon);
    // titleRes must be a valid string resource id, since getString throws
    // Resources.NotFoundException for an unknown id.
    viewHolder.label.setText(this.context.getString(this.items.get(position).titleRes));
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Created once from the parent's context and reused for every later row.
    if (this.inflater == null) {
      this.inflater = LayoutInflater.from(parent.getContext());
    }
    // attachToRoot is false because the RecyclerView attaches the row view itself.
    return new ShareViewHolder(this.inflater.inflate(R.layout.share_item, parent, false));
  }
  
  final class ShareViewHolder
    extends RecyclerView.ViewHolder
  {
    public ImageView icon;
    public TextView label;
    
    public ShareViewHolder(View paramView)
    {
      super(paramView);
      this.icon = ((ImageView)paramView.findViewById(R.id.share_item_image));
      this.label = ((TextView)paramView.findViewById(R.id.share_item_title));
    }
  }
}
