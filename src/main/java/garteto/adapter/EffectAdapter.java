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

/**
 * items, rotation and selector are public fields with no constructor. items must be set before the
 * adapter is attached, since getItemCount reads its size, and selector must be set before any row
 * is clicked.
 */
public final class EffectAdapter
  extends RecyclerView.Adapter
{
  public List<EffectItem> items;
  public float rotation;
  public EffectSelector selector;
  /**
   * -1 means no row is highlighted.
   */
  private int selectedPosition = -1;
  
  public final int getItemCount()
  {
    return this.items.size();
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt)
  {
    EffectViewHolder localEffectViewHolder = (EffectViewHolder)paramViewHolder;
    localEffectViewHolder.title.setText(((EffectItem)this.items.get(paramInt)).name);
    localEffectViewHolder.image.setImageResource(((EffectItem)this.items.get(paramInt)).imageRes);
    // Rotation is applied only while binding, so a new value shows only after the rows are
    // rebound.
    localEffectViewHolder.frame.setRotation(this.rotation);
    // Only the selected row shows the overlay (0 is VISIBLE, 8 is GONE); at position 0 its bitmap
    // is also cleared.
    if (this.selectedPosition == paramInt)
    {
      if (paramInt != 0)
      {
        localEffectViewHolder.overlay.setVisibility(0);
      }
      else
      {
        localEffectViewHolder.overlay.setVisibility(0);
        localEffectViewHolder.overlay.setImageBitmap(null);
      }
    }
    else
    {
      localEffectViewHolder.overlay.setVisibility(8);
    }
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    return new EffectViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.single_effect_layout, paramViewGroup, false));
  }
  
  public static class EffectSelector
  {
    public CameraFragment fragment;
    
    public EffectSelector(CameraFragment paramCameraFragment)
    {
      this.fragment = paramCameraFragment;
    }
    
    /**
     * The same name as the current filter toggles the parameter panel, using the shutter-busy flag
     * as the open state; any other name switches the filter.
     */
    public void selectEffect(String paramString)
    {
      // Selecting the current effect again toggles its parameter panel
      if (paramString.equals(CameraFragment.getFilterName(this.fragment)))
      {
        if (CameraFragment.isShutterBusy(this.fragment))
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(8);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(8);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.overlay_adapter_image_id).setVisibility(8);
          CameraFragment.setShutterBusy(this.fragment, false);
        }
        else
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(0);
          CameraFragment.setShutterBusy(this.fragment, true);
          CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
        }
      }
      else
      {
        // The filter is set before its controls are bound, so the values they send reach it.
        GlFilter localFilter = ImageFilterTools.createFilter(this.fragment.getActivity(), null, paramString);
        CameraFragment.setFilterName(this.fragment, paramString);
        CameraFragment.setFilter(this.fragment, localFilter);
        CameraFragment.applyFilterName(this.fragment, paramString);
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
      this.adapter = EffectAdapter.this;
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
      this.adapter.selector.selectEffect(((EffectItem)this.adapter.items.get(getAdapterPosition())).name);
      // notifyDataSetChanged rebinds every row, which moves the overlay from the old selection to
      // this one.
      this.adapter.selectedPosition = getAdapterPosition();
      this.adapter.notifyDataSetChanged();
    }
  }
}
