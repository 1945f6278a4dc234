/*
 * Shows a list of cross-promotion entries, each row binding an icon loaded with Glide, a title and
 * a text from the matching item. Tapping a row's try button logs a CameraEvent through PAanalytics
 * with the item's bundleId and the row position, then starts an ACTION_VIEW intent on the item's
 * actionUrl. The adapter keeps the list it was given, and a single inflater, created on first use,
 * serves every row it builds.
 */
package garteto.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.palabs.camera.R;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.analytics.CameraEvent;
import com.renlenex.privateapi.model.CrossPromotionItem;

import java.util.ArrayList;

public final class CrossPromotionAdapter extends RecyclerView.Adapter
{
  /**
   * Serves as Glide's lifecycle scope and as the context for logging the event and starting the
   * view intent.
   */
  Activity activity;
  /**
   * Stored as passed rather than copied; getItemCount and every bind read it directly, so changes
   * to it need a notify call to show.
   */
  ArrayList<CrossPromotionItem> items;
  private LayoutInflater inflater = null;
  
  public CrossPromotionAdapter(ArrayList<CrossPromotionItem> items, Activity activity)
  {
    this.activity = activity;
    this.items = items;
  }
  
  public final int getItemCount()
  {
    return this.items.size();
  }
  
  /**
   * position is final because the click listener captures it; on click the item is read again at
   * that bound position.
   */
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
  {
    CrossPromotionViewHolder viewHolder = (CrossPromotionViewHolder)holder;
    // Glide loads the URL asynchronously into the row's image view, so a recycled row drops the
    // earlier request for that view.
    Glide.with(this.activity).asBitmap().load(this.items.get(position).iconUrl).into(viewHolder.image);
    viewHolder.title.setText(this.items.get(position).title);
    viewHolder.text.setText(this.items.get(position).text);
    viewHolder.tryButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View paramAnonymousView)
      {
        PAanalytics.logEvent(CrossPromotionAdapter.this.activity, new CameraEvent(CrossPromotionAdapter.this.items.get(position).bundleId, position));
        // Open the promoted item's action link
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI's scheme and host decide which installed app answers the ACTION_VIEW intent.
        intent.setData(Uri.parse(CrossPromotionAdapter.this.items.get(position).actionUrl));
        CrossPromotionAdapter.this.activity.startActivity(intent);
      }
    });
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // The inflater is created from the parent's context on the first call and reused for all later
    // rows.
    if (this.inflater == null) {
      this.inflater = LayoutInflater.from(parent.getContext());
    }
    // attachToRoot is false because the RecyclerView attaches the row view itself.
    return new CrossPromotionViewHolder(this.inflater.inflate(R.layout.cross_prom_item, parent, false));
  }
  
  final class CrossPromotionViewHolder
    extends RecyclerView.ViewHolder
  {
    public ImageView image;
    public TextView text;
    public TextView title;
    public ImageButton tryButton;
    
    public CrossPromotionViewHolder(View paramView)
    {
      super(paramView);
      this.image = ((ImageView)paramView.findViewById(R.id.cross_prom_item_image));
      this.title = ((TextView)paramView.findViewById(R.id.cross_prom_item_title));
      this.text = ((TextView)paramView.findViewById(R.id.cross_prom_item_text));
      this.tryButton = ((ImageButton)paramView.findViewById(R.id.cross_prom_item_try_button));
    }
  }
}
