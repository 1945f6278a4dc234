/*
 * Lists the masks of one category, or a single placeholder row when the category is empty, marking
 * the selected mask with an activated thumbnail and the selected row with an overlay. Until the
 * loaded flag is set, taps only show a toast; after that the tapped mask becomes selectedMask, its
 * selected flag moves over from the previous mask, and the MaskClickHandler is told. The handler
 * sets the fragment's filter name to "Mask", requests the INTERNET permission if it is missing,
 * toggles the mask parameter panel or builds a new mask filter, then resets the fragment's mask
 * state holder. updateMasks swaps in another category's list and recomputes which row carries the
 * overlay.
 */
package garteto.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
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

public final class MaskAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Used to load mask thumbnails and to show the not-loaded toast.
   */
  private Context context;
  public MaskClickHandler clickHandler;
  /**
   * Starts false and is set by the caller; while it stays false every tap only shows the toast.
   */
  public boolean loaded;
  public List<Mask> masks;
  public float rotation;
  /**
   * Kept across updateMasks calls, so the selection survives switching to another category and
   * back.
   */
  Mask selectedMask;
  private int selectedPosition = -1;
  
  public MaskAdapter(Context context)
  {
    this.context = context;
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
  public final int getItemViewType(int position)
  {
    // Every other case keeps the default view type from super, so only two holder kinds are
    // created.
    return this.masks.size() == 0 ? 42 : super.getItemViewType(position);
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    // Placeholder holders have nothing to bind, so they are skipped.
    if (holder instanceof MaskViewHolder)
    {
      MaskViewHolder viewHolder = (MaskViewHolder)holder;
      Mask mask = this.masks.get(position);
      viewHolder.title.setText(mask.name);
      // A null thumbnail leaves the image view as it was, which on a recycled row can still show
      // the previous mask's picture.
      Bitmap thumbnail = mask.getThumbnail(this.context);
      if (thumbnail != null)
      {
        // Scales the thumbnail to 150 by 150 pixels without filtering before it is shown.
        thumbnail = Bitmap.createScaledBitmap(thumbnail, 150, 150, false);
        viewHolder.thumbnail.setImageBitmap(thumbnail);
      }
      // The activated state mirrors Mask.selected, which onClick moves from the previous mask to
      // the tapped one.
      viewHolder.thumbnail.setActivated(mask.selected);
      viewHolder.frame.setRotation(this.rotation);
      if (this.selectedPosition == position) {
        viewHolder.overlay.setVisibility(View.VISIBLE);
      } else {
        viewHolder.overlay.setVisibility(View.GONE);
      }
    }
  }
  
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    RecyclerView.ViewHolder holder;
    if (viewType == 42)
    {
      TextView textView = new TextView(parent.getContext());
      textView.setTextSize(20.0F);
      textView.setTextColor(Color.WHITE);
      textView.setGravity(Gravity.CENTER);
      // The placeholder is a plain TextView built in code, so it needs no layout resource.
      textView.setText("No items");
      holder = new EmptyViewHolder(textView);
    }
    else
    {
      // Reuses the effect row layout, so these rows share their view ids with EffectAdapter's
      // rows.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_effect_layout, parent, false);
      holder = new MaskViewHolder(view);
    }
    return holder;
  }
  
  public final void updateMasks(MaskCategory category)
  {
    // The category's list is used directly, not copied; notifyDataSetChanged then rebinds all
    // rows. The overlay follows the selected mask, so it shows only in that mask's category.
    this.masks = category.masks;
    // indexOf compares with equals and returns -1 when no element matches, as when selectedMask is
    // null or belongs to another category; if it sits at index 2 of the new list, row 2 gets the
    // overlay.
    this.selectedPosition = this.masks.indexOf(this.selectedMask);
    notifyDataSetChanged();
  }
  
  public static class MaskClickHandler
  {
    public CameraFragment fragment;
    
    public MaskClickHandler(CameraFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public void onMaskClick(Mask mask)
    {
      Log.e("TEST", "onMaskClick");
      CameraFragment.setFilterName(this.fragment, "Mask");
      // The permission request is asynchronous; the result arrives with request code 103 in the
      // activity's permission callback, and this method carries on without waiting.
      if (ContextCompat.checkSelfPermission(this.fragment.getActivity(), "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
      {
        ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), "android.permission.INTERNET");
        ActivityCompat.requestPermissions(this.fragment.getActivity(), new String[] { "android.permission.INTERNET" }, 103);
      }
      // Selecting the current mask again toggles its parameter panel
      if (CameraFragment.getFilterTag(this.fragment).equals(mask.name))
      {
        if (CameraFragment.isMaskParamsOpen(this.fragment))
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters).setVisibility(View.GONE);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(View.GONE);
          CameraFragment.getRootView(this.fragment).findViewById(R.id.overlay_adapter_image_id).setVisibility(View.GONE);
          CameraFragment.setMaskParamsOpen(this.fragment, false);
        }
        else
        {
          CameraFragment.getRootView(this.fragment).findViewById(R.id.parameters_mask).setVisibility(View.VISIBLE);
          CameraFragment.setMaskParamsOpen(this.fragment, true);
          CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
        }
      }
      else
      {
        CameraFragment.setFilterTag(this.fragment, mask.name);
        // A "None" filter is set first, then replaced by the filter built from this mask and the
        // filter name set at the top of the method.
        GlFilter filter = ImageFilterTools.createFilter(this.fragment.getActivity(), null, "None");
        CameraFragment.setFilter(this.fragment, filter);
        filter = ImageFilterTools.createFilter(this.fragment.getActivity(), mask, CameraFragment.getFilterName(this.fragment));
        CameraFragment.setFilter(this.fragment, filter);
        CameraFragment.applyFilterName(this.fragment, CameraFragment.getFilterName(this.fragment));
      }
      // Runs on every click, including a panel toggle; indexOf gives -1 if the mask is not in the
      // fragment's mask panel list, and amount, adjusted and edited start over for the chosen
      // mask.
      CameraFragment.getMaskStateHolder(this.fragment).maskIndex = CameraFragment.getMaskPanelAdapter(this.fragment).masks.indexOf(mask);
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
    /**
     * Holds the outer adapter so onClick can reach its masks, selection state, context and click
     * handler.
     */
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
      if (!this.adapter.loaded)
      {
        Toast.makeText(this.adapter.context, "Image is not loaded yet. Please wait.", Toast.LENGTH_SHORT).show();
      }
      else
      {
        // getAdapterPosition returns -1 while the row is being changed; that value is stored and
        // rebound, so no row shows the overlay.
        int position = getAdapterPosition();
        this.adapter.selectedPosition = position;
        this.adapter.notifyDataSetChanged();
        // The bounds check skips -1 and any position past the list, for example after the list
        // shrank before the tap was handled.
        if ((position >= 0) && (position < this.adapter.masks.size()))
        {
          Mask mask = this.adapter.masks.get(position);
          // Clearing the previous mask's flag means only the old and new masks change their
          // activated state on rebind.
          if (this.adapter.selectedMask != null) {
            this.adapter.selectedMask.selected = false;
          }
          this.adapter.selectedMask = mask;
          this.adapter.selectedMask.selected = true;
          this.adapter.notifyDataSetChanged();
          // The handler is optional; without it a tap changes only the visible selection.
          if (this.adapter.clickHandler != null) {
            this.adapter.clickHandler.onMaskClick(mask);
          }
        }
      }
    }
  }
}
