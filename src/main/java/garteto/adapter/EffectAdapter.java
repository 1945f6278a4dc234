/*
 * Lists effects as rows with a name and an image, applies one shared rotation to every row, and
 * marks the selected row with an overlay. A tap passes that row's effect name to the
 * EffectSelector, records the row as selected, then rebinds all rows so the overlay moves.
 * EffectSelector acts through CameraFragment's static accessors: it either toggles the parameter
 * panel for the current filter or builds a GlFilter for the named effect and makes it current. The
 * items list, rotation and selector are public fields with no constructor to set them, so the
 * caller assigns them before the adapter is used.
 */
package garteto.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.palabs.camera.R;
import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;
import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.view.CameraFragment;
import com.renlenex.camera2.view.RotateImageView;
import com.renlenex.commonsui.view.EffectItem;

import java.util.List;

public final class EffectAdapter
  extends RecyclerView.Adapter
{
  /**
   * getItemCount reads this list, so it has to be assigned before the adapter is attached to a
   * RecyclerView.
   */
  public List<EffectItem> items;
  /**
   * Applied to each row's frame when it is bound; a new value reaches existing rows only after
   * they are rebound.
   */
  public float rotation;
  public EffectSelector selector;
  /**
   * -1 means no row is selected, so no overlay shows until a row is tapped.
   */
  private int selectedPosition = -1;
  
  public final int getItemCount()
  {
    return this.items.size();
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    EffectViewHolder viewHolder = (EffectViewHolder)holder;
    viewHolder.title.setText(this.items.get(position).name);
    viewHolder.image.setImageResource(this.items.get(position).imageRes);
    // Rotating the frame turns the image, title area and overlay together as one tile.
    viewHolder.frame.setRotation(this.rotation);
    // Only the selected row shows the overlay; at position 0 its bitmap is also cleared.
    if (this.selectedPosition == position)
    {
      if (position != 0)
      {
        viewHolder.overlay.setVisibility(View.VISIBLE);
      }
      else
      {
        viewHolder.overlay.setVisibility(View.VISIBLE);
        viewHolder.overlay.setImageBitmap(null);
      }
    }
    else
    {
      viewHolder.overlay.setVisibility(View.GONE);
    }
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Each new holder looks up the inflater from the parent's context; nothing is cached.
    return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_effect_layout, parent, false));
  }
  
  public static class EffectSelector
  {
    public CameraFragment fragment;
    
    public EffectSelector(CameraFragment fragment)
    {
      this.fragment = fragment;
    }
    
    /**
     * The same name as the current filter toggles the parameter panel, using the fragment's
     * effectParamsOpen flag as the open state; any other name switches the filter.
     */
    public void selectEffect(String effectName)
    {
      // Selecting the current effect again toggles its parameter panel
      if (effectName.equals(CameraFragment.getFilterName(this.fragment)))
      {
        if (CameraFragment.isEffectParamsOpen(this.fragment))
        {
          // Closing hides both parameter panels and the overlay view, all found by id in the
          // fragment's root view, before clearing the open flag.
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(View.GONE);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(View.GONE);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.overlay_adapter_image_id).setVisibility(View.GONE);
          CameraFragment.setEffectParamsOpen(this.fragment, false);
        }
        else
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(View.VISIBLE);
          CameraFragment.setEffectParamsOpen(this.fragment, true);
          CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
        }
      }
      else
      {
        // The filter is set before its controls are bound, so the values they send reach it.
        GlFilter filter = ImageFilterTools.createFilter(this.fragment.getActivity(), null, effectName);
        CameraFragment.setFilterName(this.fragment, effectName);
        CameraFragment.setFilter(this.fragment, filter);
        CameraFragment.applyFilterName(this.fragment, effectName);
      }
    }
  }
  
  public final class EffectViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener
  {
    private EffectAdapter adapter;
    private final RotateImageView image;
    private final TextView title;
    private FrameLayout frame;
    private ImageView overlay;
    
    public EffectViewHolder(View paramView)
    {
      super(paramView);
      // Holds the outer adapter so onClick can reach its items, selector and selectedPosition.
      this.adapter = EffectAdapter.this;
      // The whole row view is the click target, not just the image.
      paramView.setOnClickListener(this);
      this.image = ((RotateImageView)paramView.findViewById(R.id.effectImageView));
      this.title = ((TextView)paramView.findViewById(R.id.effectTextView));
      this.frame = ((FrameLayout)paramView.findViewById(R.id.single_effect_layout_frame));
      this.overlay = ((ImageView)paramView.findViewById(R.id.overlay_adapter_image_id));
    }
    
    public final void onClick(View paramView)
    {
      // A row being removed or rebound has no adapter position; its click is ignored.
      if (getAdapterPosition() == RecyclerView.NO_POSITION)
        return;
      // The selector must be set before any tap; the item's name alone is passed, so two items
      // sharing a name select the same filter.
      this.adapter.selector.selectEffect(this.adapter.items.get(getAdapterPosition()).name);
      this.adapter.selectedPosition = getAdapterPosition();
      // A full rebind is needed because both the previously selected row and the new one change
      // their overlay; for example, tapping row 3 after row 1 hides row 1's overlay and shows row
      // 3's.
      this.adapter.notifyDataSetChanged();
    }
  }
}
