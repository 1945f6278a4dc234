package garteto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.palabs.camera.R;
import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;
import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.masks.Mask;
import com.renlenex.camera2.masks.MaskCategory;
import com.renlenex.camera2.view.CameraFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the masks of one category. A row click marks the mask selected and hands it to
 * clickHandler, but only once loaded is true.
 */
public final class MaskAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  private Context context;
  public MaskClickHandler clickHandler;
  public boolean loaded;
  public List<Mask> masks;
  public float rotation;
  Mask selectedMask;
  /**
   * -1 means no row shows the overlay.
   */
  private int selectedPosition = -1;
  
  public MaskAdapter(Context paramContext)
  {
    this.context = paramContext;
    this.masks = new ArrayList();
    this.selectedMask = null;
    this.loaded = false;
  }
  
  public final int getItemCount()
  {
    // An empty category still has one row, the "No items" placeholder.
    return this.masks.size() == 0 ? 1 : this.masks.size();
  }
  
  // View type 42 marks the "No items" placeholder
  public final int getItemViewType(int paramInt)
  {
    return this.masks.size() == 0 ? 42 : super.getItemViewType(paramInt);
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt)
  {
    if (paramViewHolder instanceof MaskViewHolder)
    {
      MaskViewHolder localMaskViewHolder = (MaskViewHolder)paramViewHolder;
      Mask localMask = (Mask)this.masks.get(paramInt);
      localMaskViewHolder.title.setText(localMask.name);
      Bitmap localBitmap = localMask.getThumbnail(this.context);
      if (localBitmap != null)
      {
        // Each bind makes a fresh 150x150 px copy without filtering.
        localBitmap = Bitmap.createScaledBitmap(localBitmap, 150, 150, false);
        localMaskViewHolder.thumbnail.setImageBitmap(localBitmap);
      }
      // The row has two markers: the activated thumbnail follows Mask.selected, and the overlay
      // follows selectedPosition.
      localMaskViewHolder.thumbnail.setActivated(localMask.selected);
      localMaskViewHolder.frame.setRotation(this.rotation);
      if (this.selectedPosition == paramInt) {
        localMaskViewHolder.overlay.setVisibility(0);
      } else {
        localMaskViewHolder.overlay.setVisibility(8);
      }
    }
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    RecyclerView.ViewHolder localViewHolder;
    if (paramInt == 42)
    {
      TextView localTextView = new TextView(paramViewGroup.getContext());
      localTextView.setTextSize(20.0F);
      localTextView.setTextColor(-1);
      // 17 is Gravity.CENTER.
      localTextView.setGravity(17);
      localTextView.setText("No items");
      localViewHolder = new EmptyViewHolder(localTextView);
    }
    else
    {
      View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.single_effect_layout, paramViewGroup, false);
      localViewHolder = new MaskViewHolder(localView);
    }
    return localViewHolder;
  }
  
  public final void updateMasks(MaskCategory paramMaskCategory)
  {
    // The category's list is used directly, not copied; notifyDataSetChanged then rebinds all
    // rows. The overlay follows the selected mask, so it shows only in that mask's category.
    this.masks = paramMaskCategory.masks;
    this.selectedPosition = this.masks.indexOf(this.selectedMask);
    notifyDataSetChanged();
  }
  
  public static class MaskClickHandler
  {
    public CameraFragment fragment;
    
    public MaskClickHandler(CameraFragment paramCameraFragment)
    {
      this.fragment = paramCameraFragment;
    }
    
    public void onMaskClick(Mask paramMask)
    {
      Log.e("TEST", "onMaskClick");
      // The filter name is set to "Mask" first, so every later getFilterName call here returns
      // "Mask".
      CameraFragment.setFilterName(this.fragment, "Mask");
      if (ContextCompat.checkSelfPermission(this.fragment.getActivity(), "android.permission.INTERNET") != 0)
      {
        ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), "android.permission.INTERNET");
        // 103 is the request code that the permission result comes back with.
        ActivityCompat.requestPermissions(this.fragment.getActivity(), new String[] { "android.permission.INTERNET" }, 103);
      }
      // Selecting the current mask again toggles its parameter panel
      if (CameraFragment.getFilterTag(this.fragment).equals(paramMask.name))
      {
        if (CameraFragment.isSettingsOpen(this.fragment))
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(8);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(8);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.overlay_adapter_image_id).setVisibility(8);
          CameraFragment.setSettingsOpen(this.fragment, false);
        }
        else
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(0);
          CameraFragment.setSettingsOpen(this.fragment, true);
          CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
        }
      }
      else
      {
        CameraFragment.setFilterTag(this.fragment, paramMask.name);
        // Switching masks first sets a "None" filter, so the previous mask's filter is not held
        // while the new one is built.
        GlFilter localFilter = ImageFilterTools.createFilter(this.fragment.getActivity(), null, "None");
        CameraFragment.setFilter(this.fragment, localFilter);
        localFilter = ImageFilterTools.createFilter(this.fragment.getActivity(), paramMask, CameraFragment.getFilterName(this.fragment));
        CameraFragment.setFilter(this.fragment, localFilter);
        CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
      }
      // indexOf gives -1 when the mask is not in the panel adapter's list. Amount and flags are
      // reset on every click, including one that toggles the open panel.
      CameraFragment.getMaskStateHolder(this.fragment).maskIndex = CameraFragment.getMaskPanelAdapter(this.fragment).masks.indexOf(paramMask);
      CameraFragment.getMaskStateHolder(this.fragment).amount = 0.0F;
      CameraFragment.getMaskStateHolder(this.fragment).adjusted = false;
      CameraFragment.getMaskStateHolder(this.fragment).edited = false;
    }
  }
  
  static final class EmptyViewHolder
    extends RecyclerView.ViewHolder
  {
    public EmptyViewHolder(View paramView)
    {
      super(paramView);
    }
  }
  
  final class MaskViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener
  {
    private MaskAdapter adapter;
    private FrameLayout frame;
    private ImageView overlay;
    private TextView title;
    private ImageView thumbnail;
    
    public MaskViewHolder(View paramView)
    {
      super(paramView);
      this.adapter = MaskAdapter.this;
      this.title = ((TextView)paramView.findViewById(R.id.effectTextView));
      this.thumbnail = ((ImageView)paramView.findViewById(R.id.effectImageView));
      this.frame = ((FrameLayout)paramView.findViewById(R.id.single_effect_layout_frame));
      this.overlay = ((ImageView)paramView.findViewById(R.id.overlay_adapter_image_id));
      paramView.setOnClickListener(this);
    }
    
    public final void onClick(View paramView)
    {
      // Clicks before the image loads only show a short toast; nothing is selected.
      if (!this.adapter.loaded)
      {
        Toast.makeText(this.adapter.context, "Image is not loaded yet. Please wait.", 0).show();
      }
      else
      {
        int i = getAdapterPosition();
        // A holder that is no longer bound gives -1. That value is stored and matches no row, and
        // the range check below skips the selection.
        this.adapter.selectedPosition = i;
        this.adapter.notifyDataSetChanged();
        if ((i >= 0) && (i < this.adapter.masks.size()))
        {
          MaskAdapter localMaskAdapter = this.adapter;
          Mask localMask = (Mask)this.adapter.masks.get(i);
          // Clearing the previous flag keeps at most one mask with selected set.
          if (localMaskAdapter.selectedMask != null) {
            localMaskAdapter.selectedMask.selected = false;
          }
          localMaskAdapter.selectedMask = localMask;
          localMaskAdapter.selectedMask.selected = true;
          localMaskAdapter.notifyDataSetChanged();
          // Without a handler the selection is only visual.
          if (localMaskAdapter.clickHandler != null) {
            localMaskAdapter.clickHandler.onMaskClick(localMask);
          }
        }
      }
    }
  }
}
