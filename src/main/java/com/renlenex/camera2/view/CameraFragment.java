/*
 * Runs a camera screen. An ICamera controller feeds a GL CameraRenderer that draws the preview and
 * renders stills through the current GlFilter, and the mask categories come from the bundled
 * mask.json asset. CameraShutter runs the burst, timer and timelapse sequences and reports back
 * through onCountdownTick and onShutterComplete. The lifecycle order matters: onCreate builds the
 * sensor, the orientation listener and the mask state, onViewCreated finds the renderer and wires
 * the panels, and onActivityCreated creates the camera, saver, shutter and mask adapters. onResume
 * restores the effect name saved under "FILTERNAME", and onPause stores it and swaps in "None".
 * Device orientation reaches rotationDegrees, which rotateViews, rotateItem and
 * rotateMasksCategoryList use to turn the controls in place instead of relaying out the screen.
 */
package com.renlenex.camera2.view;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.palabs.camera.R;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.analytics.CameraEvent;
import com.renlenex.camera2.api.CameraController;
import com.renlenex.camera2.api.ICamera;
import com.renlenex.camera2.api.CameraShutter;
import com.renlenex.camera2.api.ImageSaver;
import com.renlenex.camera2.api.NullDescription;
import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;
import com.renlenex.camera2.gl.CameraRenderer;
import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.masks.Mask;
import com.renlenex.camera2.masks.MaskCategory;
import com.renlenex.camera2.masks.MaskCategoryAdapter;
import com.renlenex.camera2.masks.MaskStateHolder;
import com.renlenex.commonsui.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import garteto.adapter.EffectAdapter;
import garteto.adapter.MaskAdapter;
import garteto.base.BaseFragment;
import garteto.camera.FrameCallback;
import garteto.camera.PreviewSizeAdjuster;
import garteto.camera.ResultHandler;
import garteto.parser.MaskJsonParser;
import garteto.shader.HueSelectiveFilter;
import garteto.shader.MaskBlendFilter;
import garteto.shader.MaskBlendFilter2;
import garteto.shader.PassThroughFilter;

import org.json.JSONException;

/**
 * Fragment holding the camera preview, shutter modes, filters and masks.
 */
public final class CameraFragment extends BaseFragment
        implements
        SensorEventListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        CameraShutter.ShutterListener {

    /**
     * Assigned only when setupFilterControls builds the "Ghost" controls. Its click saves the
     * current MaskBlendFilter output once and then disables the button, so the next save needs the
     * button enabled again.
     */
    Button doneButton;
    /**
     * Created anew in every onActivityCreated. It receives the renderer's output bitmap from the
     * still-picture callback and a copy of the blend output from the Ghost done button.
     */
    ImageSaver photoSaver;
    /**
     * Backs the settings ListView. onActivityCreated fills it with a single "Sound" row, and
     * onItemClick toggles that row.
     */
    private SettingsListAdapter settingsAdapter;
    /**
     * Rebuilt by applyFilter each time a new filter replaces currentFilter. Every seek bar and
     * radio handler sends its value through this binding, so those handlers need applyFilter to
     * have run first; onResume makes sure of that before it sets up the controls.
     */
    private ImageFilterTools.FilterBinding filterBinding;
    /**
     * The effect name written to preferences under "FILTERNAME" in onPause and read back in
     * onResume. Changing the filter through applyFilter alone does not update it.
     */
    private String filterName;

    /**
     * Sensor stuff
     */
    private SensorManager sensorManager;
    /**
     * The default orientation-type sensor. It is registered in onResume and unregistered in
     * onPause, and only the roll value from its events is used, to flip the renderer's sensor
     * orientation flag.
     */
    private Sensor sensor;

    /**
     * Mask stuff
     */
    private MaskAdapter maskPanelAdapter;
    /**
     * Built together with maskPanelAdapter in onActivityCreated, and only while both are still
     * null. A later call reuses both and only re-attaches them to their RecyclerViews.
     */
    private MaskCategoryAdapter maskCategoryAdapter;
    /**
     * Created once in onCreate. Its selectedPosition, when 0 or more, is pushed back into the
     * category adapter each time onActivityCreated attaches the mask adapters.
     */
    private MaskStateHolder maskStateHolder;

    /**
     * Renderer that draws the camera preview
     */
    CameraRenderer renderer;

    /**
     * Filter param stuff
     */
    private SeekBar seekBar1, seekBar2, seekBar3, seekBar4;
    /**
     * The radio group of the current effect's modes, pointed by setupFilterControls at the Mirror,
     * Ghost, Sharpen or Lomo group. onClick reads its checked id after every click, so that
     * effect's mode is sent to filterBinding again.
     */
    private RadioGroup modeGroup;
    private RadioButton modeButton1, modeButton2, modeButton3, modeButton4, modeButton5;
    /**
     * The {@link View} containing fragment's content
     */
    View rootView;
    /**
     * Looked up again from rootView on every rotateMasksCategoryList call, so it is null whenever
     * the layout has no such view.
     */
    RecyclerView masksCategoryList;
    /**
     * States and Services
     */
    CameraShutter shutter;
    /**
     * Created in onActivityCreated only while it is still null. Because the fragment calls
     * setRetainInstance(true), a retained instance keeps this controller across activity
     * re-creation instead of opening a new one.
     */
    ICamera camera;

    /**
     * Current selected custom effect filter
     */
    private GlFilter currentFilter;

    /**
     * Main UI Elements
     */
    RotateImageView captureButton;
    RotateImageView switchCamButton;
    RelativeLayout cameraSettingsView;
    private RotateImageView cameraSettingsButton;
    LinearLayout cameraSettingsContainer;
    private RotateImageView cameraSettingsSelect;
    private RotateImageView burstModeButton;
    private RotateImageView timerModeButton;

    private RotateImageView timelapseModeButton;

    /**
     * Resources used by States and Presenters
     */
    int[] switchIcons = new int[]{R.drawable.switch_frontcamera, R.drawable.switch_camera};
    /**
     * Index 0 is the "off" icon. A mode index of -1 maps to icons[0], and indices 0 through
     * length-2 map to icons[index + 1]. For example, burstIndex 2 shows burstIcons[3].
     */
    private int[] burstIcons = new int[]{
            R.drawable.burst_off,
            R.drawable.burst_2,
            R.drawable.burst_5,
            R.drawable.burst_10,
            R.drawable.burst_20,
            R.drawable.burst_30
    };
    private int[] timerIcons = new int[]{
            R.drawable.timer_off,
            R.drawable.timer_2,
            R.drawable.timer_5,
            R.drawable.timer_10,
            R.drawable.timer_15,
            R.drawable.timer_20,
            R.drawable.timer_30,
    };
    private int[] timelapseIcons = new int[]{
            R.drawable.timelapse_off,
            R.drawable.timelapse,
            R.drawable.timelapse_2,
            R.drawable.timelapse_5,
            R.drawable.timelapse_15,
            R.drawable.timelapse_30
    };
    /**
     * Decides whether onCountdownTick leaves the counter shown or hidden. applyModeIndex and
     * enableCounter set it to true.
     */
    boolean counterVisible = false;
    /**
     * Set to true by applyModeIndex while it switches the shutter into a new mode, and cleared by
     * toggleShutter just before a start. While it is true, onShutterComplete takes no picture.
     */
    boolean shutterChanging = false;
    int switchIconIndex = 0;
    /**
     * The value -1 means the mode is off. Each branch of changeShutterMode resets the other two
     * indices to -1, so at most one of burstIndex, timerIndex and timelapseIndex is 0 or more at a
     * time.
     */
    private int burstIndex = -1;
    private int timerIndex = -1;
    private int timelapseIndex = -1;
    /**
     * The last option index that applyModeIndex applied. toggleShutter hands it to the shutter
     * again before starting any mode other than NORMAL, so a shutter that has been reset still
     * starts with the chosen option.
     */
    int selectedIndex = -1;
    /**
     * Device orientation snapped to 0, 90, 180 or 270. OrientationListener sets it on every
     * orientation event.
     */
    int rotationDegrees = 0;
    /**
     * Inflated on the first countdown tick and added to camera_main_layout. Until then showCounter
     * and rotateCounter do nothing.
     */
    RelativeLayout counterView = null;
    /**
     * Holds one Point per child of the selectedCategoryItemsFlipper. onViewCreated adds them at 0
     * x 0, and FlipperLayoutListener stores each child's laid-out size into them for rotateItem.
     */
    ArrayList<Point> flipperChildSizes = new ArrayList<>();
    boolean sequenceRunning = false;
    String lastPhotoPath = "";
    private String filterTag = "";
    private OrientationEventListener orientationListener = null;

    /**
     * The end angle of the last rotate animation, kept in the range 0 to 359. rotateViews uses it
     * as the next animation's start and for its short-way check between 0 and 270.
     */
    float rotation = 0.0f;
    private boolean customEffectsOpen = false;
    private boolean maskPanelOpen = false;

    /**
     * The views that rotateViews animates, currently the thumbnail of the last photo. Ids missing
     * from the layout are skipped.
     */
    int[] rotatableIds = {
            R.id.last_taken_photo_image
    };

    private TextView label1 = null;
    private TextView label2 = null;
    private TextView label3 = null;
    private TextView label4 = null;
    private TextView value1 = null;
    private TextView value2 = null;
    private TextView value3 = null;
    private TextView value4 = null;

    private TextView minHueText = null;
    private TextView maxHueText = null;

    private boolean effectParamsOpen = false;

    private boolean maskParamsOpen = false;
    // sdk version
    private int sdkVersion = Build.VERSION.SDK_INT;
    int secondCounterStarted = 0;
    int secondCounterValue = 0;

    /**
     * @return the new {@link CameraFragment} instance
     */
    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * The static accessors below take the fragment as an argument and give helper classes, such as
     * the listeners and adapter handlers it creates, read and write access to its private fields
     * and methods.
     */
    public static View getRootView(CameraFragment f) {
        return f.rootView;
    }

    public static String getFilterName(CameraFragment f) {
        return f.filterName;
    }

    public static void setFilterName(CameraFragment f, String name) {
        f.filterName = name;
    }

    /**
     * Only rebuilds the parameter controls for the given name. It does not change the filter or
     * filterName.
     */
    public static void applyFilterName(CameraFragment f, String name) {
        f.setupFilterControls(name);
    }

    /**
     * Goes through applyFilter, so the filter reaches the renderer on its GL thread and
     * filterBinding is rebuilt.
     */
    public static void setFilter(CameraFragment f, GlFilter filter) {
        f.applyFilter(filter);
    }

    public static boolean isEffectParamsOpen(CameraFragment f) {
        return f.effectParamsOpen;
    }

    public static void setEffectParamsOpen(CameraFragment f, boolean open) {
        f.effectParamsOpen = open;
    }

    public static String getFilterTag(CameraFragment f) {
        return f.filterTag;
    }

    public static void setFilterTag(CameraFragment f, String tag) {
        f.filterTag = tag;
    }

    public static boolean isMaskParamsOpen(CameraFragment f) {
        return f.maskParamsOpen;
    }

    public static void setMaskParamsOpen(CameraFragment f, boolean open) {
        f.maskParamsOpen = open;
    }

    public static MaskStateHolder getMaskStateHolder(CameraFragment f) {
        return f.maskStateHolder;
    }

    public static MaskAdapter getMaskPanelAdapter(CameraFragment f) {
        return f.maskPanelAdapter;
    }

    public static void setLastPhotoPath(CameraFragment f, String path) {
        f.lastPhotoPath = path;
    }

    /**
     * Returns without doing anything once the fragment is detached, because postBitmap needs an
     * activity to post to its UI thread.
     */
    public static void postBitmap(CameraFragment f, Bitmap bitmap) {
        f.postBitmap(bitmap);
    }

    public static int getRotationDegrees(CameraFragment f) {
        return f.rotationDegrees;
    }

    public static void hideCounter(CameraFragment f) {
        f.showCounter(false);
    }

    /**
     * Width and height of the mask category list, recorded by LayoutSizeListener.
     */
    int masksCategoryListWidth, masksCategoryListHeight;

    /**
     * Delegates to rotateItem, so index must be less than the number of flipper children recorded
     * in flipperChildSizes.
     */
    void adjustCameraEffectChildDirection(int index, int degrees) {
        rotateItem(index, degrees);
    }

    /**
     * A RotateImageView takes the device angle directly. Any other view is turned the opposite
     * way: rotationDegrees 90 gives 270, and 0 gives (360 - 0) % 360 = 0 rather than 360.
     */
    void rotate(View view) {
        if (view instanceof RotateImageView) {
            ((RotateImageView) view).setDegree(rotationDegrees);
        } else if (view != null) {
            view.setRotation((360 - rotationDegrees) % 360);
        }
    }

    void rotateCounter(int degrees) {
        if (counterView != null) {
            // Uses 360 - degrees without % 360, so degrees 0 sets 360, which looks the same as 0.
            counterView.setRotation(360 - degrees);
        }
    }

    void relayoutButtons() {
        rotateMasksCategoryList();
    }

    void hideOptions() {
        // Shows flipper child 0 and re-applies its rotation for the current orientation.
        selectCategory(0, rotationDegrees);
    }

    /**
     * Closes both the effects panel and the mask panel and clears both open flags, so the next tap
     * on either toggle opens its panel again.
     */
    void hideCameraEffects() {
        rootView.findViewById(R.id.glEffectsPanel).setVisibility(View.GONE);
        rootView.findViewById(R.id.glMaskPanel).setVisibility(View.GONE);
        rootView.findViewById(R.id.preview_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.more_settings_btn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.selectedCategoryItemsFlipper).setVisibility(View.VISIBLE);
        customEffectsOpen = false;
        maskPanelOpen = false;
    }

    void enableCounter() {
        counterVisible = true;
    }

    void resetSwitchIconIndex() {
        switchIconIndex = 0;
    }

    /**
     * Animates the rotatable views towards the given device orientation.
     */
    private void rotateViews(float degrees) {
        // The truncated integer is kept so the delayed task can store it as rotationDegrees after
        // the animation has finished.
        final int degreesInt = (int) degrees;
        // The views turn opposite to the device. For example, degrees 90 gives (360 - 90 + 360) %
        // 360 = 270, and degrees 0 gives 720 % 360 = 0.
        float target = (360.0f - degrees + 360.0f) % 360.0f;
        // Keeps 0 and 360 as a single angle, so the short-way checks below compare against 0.
        if (target == 360.0f) {
            target = 0.0f;
        }
        // take the short way between 0 and 270 degrees
        if (target == 0.0f && rotation == 270.0f) {
            rotation = -90.0f;
        } else if (target == 270.0f && rotation == 0.0f) {
            target = -90.0f;
        }
        // Pivots at the centre of each view, 0.5 of its own width and height, and fillAfter keeps
        // the final angle after the animation ends.
        RotateAnimation animation = new RotateAnimation(rotation, target,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(500L);
        // rotationDegrees changes only after the 500 ms animation. Until then rotateItem, the
        // capture and switch buttons and the mask list still see the old angle. The Handler binds
        // to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rotationDegrees = degreesInt;
                ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.selectedCategoryItemsFlipper);
                rotateItem(flipper.getDisplayedChild(), degreesInt);
                updateDegree(captureButton);
                updateDegree(switchCamButton);
                rotateMasksCategoryList();
            }
        }, animation.getDuration());
        for (int i = 0; i < rotatableIds.length; i++) {
            int id = rotatableIds[i];
            View view = rootView.findViewById(id);
            if (view != null) {
                // Clears any direct rotation so the animation's fill-after transform is the only
                // rotation left on the view.
                view.setRotation(0.0f);
                view.startAnimation(animation);
            }
        }
        // A negative target such as -90 is stored as 270, so the next call's short-way check sees
        // the usual range.
        rotation = target < 0.0f ? target + 360.0f : target;
    }

    private void postBitmap(final Bitmap bitmap) {
        Activity activity = getActivity();
        // A save that ends after this fragment has left its activity has no screen to show on.
        if (activity == null) {
            return;
        }
        // The preview runs later on the UI thread, but PhotoDoneCallback.onDone runs at once on
        // the calling thread and does not wait for that runnable.
        activity.runOnUiThread(new PreviewBitmapRunnable(this, bitmap));
        new PhotoDoneCallback(this).onDone();
    }

    private void updateDegree(View view) {
        // Any non-null view passed here must be a RotateImageView, or the cast throws
        // ClassCastException.
        if (view != null) {
            ((RotateImageView) view).setDegree(rotationDegrees);
        }
    }

    void rotateMasksCategoryList() {
        float tx = 0.0f;
        masksCategoryList = (RecyclerView) rootView.findViewById(R.id.masks_category_list);
        // Does nothing until the list has been laid out with a non-zero size, because the
        // translations below are computed from its width and height.
        if (masksCategoryList != null && masksCategoryList.getWidth() > 0 && masksCategoryList.getHeight() > 0) {
            RecyclerView list = getMasksCategoryList();
            if (list != null) {
                float ty;
                if (rotationDegrees != 270 && rotationDegrees != 90) {
                    ty = 0.0f;
                } else {
                    // At 90 or 270 degrees the list is shifted by half the difference of its
                    // sides, in integer arithmetic. For example, width 100 and height 400 give tx
                    // = -50 + 200 = 150 and ty = 200 - 50 = 150.
                    tx = -masksCategoryList.getWidth() / 2 + masksCategoryList.getHeight() / 2;
                    ty = masksCategoryList.getHeight() / 2 - masksCategoryList.getWidth() / 2;
                }
                list.setTranslationX(tx);
                list.setTranslationY(ty);
                // Turns the list opposite to the device angle, as the other controls are turned.
                list.setRotation(-rotationDegrees);
            }
        }
    }

    /**
     * Stops a running shutter sequence, or starts the shutter in the current mode.
     */
    private void toggleShutter() {
        // A tap during a running sequence cancels it: it stops and resets the shutter, hides the
        // counter and clears the running flag itself.
        if (shutter != null && shutter.running) {
            shutter.stop();
            shutter.reset();
            showCounter(false);
            shutter.running = false;
        } else {
            // Clearing this lets onShutterComplete take the picture. For any mode other than
            // NORMAL, a stored option index is handed back to the shutter before the start.
            shutterChanging = false;
            if (CameraShutter.getMode() != CameraShutter.ShutterMode.NORMAL && selectedIndex >= 0) {
                shutter.setIndex(selectedIndex);
            }
            shutter.start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.e("ex1", "onCreate");
        super.onCreate(savedInstanceState);
        maskStateHolder = new MaskStateHolder();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0. On a device below that, creating the fragment throws.
        ActivityManager activityManager =
                (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final boolean supportsEs2 =
                configurationInfo.reqGlEsVersion >= 0x20000;

        if (!supportsEs2) {
            throw new IllegalStateException("OpenGL ES 2.0 is not supported on this device.");
        }

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The orientation-type sensor is only looked up here. onResume registers it and onPause
        // unregisters it.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Built with the application context. onViewCreated enables it and onDestroy disables it.
        orientationListener = new OrientationListener(this, getActivity().getApplicationContext());
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("ex1", "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e("ex1", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Every later lookup in the fragment goes through rootView, so it must be set before
        // anything below runs.
        rootView = getView();

        // Enabled each time the view is created, and disabled only in onDestroy.
        orientationListener.enable();

        RecyclerView recyclerView = getMasksCategoryList();

        // Rotate the category list once its size is known
        if (recyclerView != null) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener records the list's size at its first real layout and then applies the
            // rotation and translation.
            vto.addOnGlobalLayoutListener(new LayoutSizeListener(this, recyclerView));
        }

        hideColorSplash();

        // The renderer is found in the activity's layout, not in the fragment's inflated view.
        renderer = (CameraRenderer) getActivity().findViewById(R.id.renderer_view);
        RecyclerView effectsPanel = (RecyclerView) rootView.findViewById(R.id.glEffectsPanel);
        // The effects panel lists ImageFilterTools' effect items vertically. Its selector gets the
        // fragment, through which a chosen effect reaches applyFilter.
        effectsPanel.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        EffectAdapter effectAdapter = new EffectAdapter();
        effectAdapter.items = ImageFilterTools.getEffectItems();
        effectAdapter.notifyDataSetChanged();
        effectAdapter.selector = new EffectAdapter.EffectSelector(this);
        effectsPanel.setAdapter(effectAdapter);

        final RecyclerView maskPanel = (RecyclerView) view.findViewById(R.id.glMaskPanel);

        final RecyclerView masksCategoryList = (RecyclerView) view.findViewById(R.id.masks_category_list);
        ImageButton showMaskCategoryButton = (ImageButton) view.findViewById(R.id.show_masks_category_button);
        // The category list starts hidden (see the end of this method), and this button toggles
        // it.
        showMaskCategoryButton.setOnClickListener(new ToggleOptionsListener(this, masksCategoryList));

        // ImageSaver.callback is a static field, so the latest fragment to reach this line is the
        // one that receives the save results.
        ImageSaver.callback = new ResultHandler(this);

        // A tap on the preview only hides the effects panel if it is showing. It leaves
        // customEffectsOpen unchanged.
        renderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TEST", "test");
                if (getActivity().findViewById(R.id.glEffectsPanel).getVisibility() == View.VISIBLE) {
                    getActivity().findViewById(R.id.glEffectsPanel).setVisibility(View.GONE);
                }
            }
        });

        captureButton = (RotateImageView) view.findViewById(R.id.capture);
        switchCamButton = (RotateImageView) view.findViewById(R.id.switchCam);

        captureButton.setOnClickListener(new CaptureClickListener(this));
        switchCamButton.setOnClickListener(new SwitchCamClickListener(this, rootView));

        // The preview starts only once the renderer reports its SurfaceTexture. At that point it
        // uses the renderer's current size and the display rotation, and it uses camera, which
        // onActivityCreated assigns.
        renderer.setOnSurfaceAvailableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.setPreviewListener(new PreviewSizeAdjuster(renderer));
                camera.startPreview(renderer.getWidth(), renderer.getHeight(), renderer.surfaceTexture,
                        getActivity().getWindowManager().getDefaultDisplay().getRotation());
            }
        });
        rootView.findViewById(R.id.left_panel).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.camera_masks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the mask panel hides the effects panel, both parameter panels and the
                // flipper. Closing it shows the flipper's first child again and hides the category
                // list. customEffectsOpen is cleared in both cases.
                customEffectsOpen = false;
                if (!maskPanelOpen) {
                    rootView.findViewById(R.id.glMaskPanel).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.preview_panel).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters_mask).setVisibility(View.GONE);
                    rootView.findViewById(R.id.glEffectsPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.more_settings_btn).setVisibility(View.GONE);
                    rootView.findViewById(R.id.selectedCategoryItemsFlipper).setVisibility(View.GONE);
                    showCounter(false);
                    maskPanelOpen = true;

                } else {
                    rootView.findViewById(R.id.glMaskPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.preview_panel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.glEffectsPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters_mask).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                    rootView.findViewById(R.id.more_settings_btn).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.selectedCategoryItemsFlipper).setVisibility(View.VISIBLE);
                    selectCategory(0, rotationDegrees);
                    masksCategoryList.setVisibility(View.GONE);
                    maskPanelOpen = false;
                }
            }
        });

        getActivity().findViewById(R.id.custom_effects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the mask toggle. Opening the effects panel hides the mask panel, the
                // flipper, the counter and the category list. Closing it hides both parameter
                // panels and shows flipper child 0 again.
                maskPanelOpen = false;

                if (!customEffectsOpen) {
                    rootView.findViewById(R.id.preview_panel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.glMaskPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters_mask).setVisibility(View.GONE);
                    rootView.findViewById(R.id.more_settings_btn).setVisibility(View.GONE);
                    rootView.findViewById(R.id.selectedCategoryItemsFlipper).setVisibility(View.GONE);
                    showCounter(false);
                    masksCategoryList.setVisibility(View.GONE);
                    rootView.findViewById(R.id.glEffectsPanel).setVisibility(View.VISIBLE);
                    customEffectsOpen = true;

                } else {
                    rootView.findViewById(R.id.glEffectsPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                    rootView.findViewById(R.id.glMaskPanel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.parameters_mask).setVisibility(View.GONE);
                    rootView.findViewById(R.id.more_settings_btn).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.selectedCategoryItemsFlipper).setVisibility(View.VISIBLE);
                    selectCategory(0, rotationDegrees);
                    customEffectsOpen = false;
                }
            }
        });

        // The settings button is handled by onClick, which shows the settings view and then steps
        // the current shutter mode.
        getActivity().findViewById(R.id.camera_settings).setOnClickListener(this);

        final ViewFlipper selectedItems = (ViewFlipper) getActivity().findViewById(R.id.selectedCategoryItemsFlipper);
        // One zero-sized Point is added per flipper child before any layout listener runs, so
        // rotateItem's get(index) is in range right away and leaves children alone until their
        // size is known.
        int count = selectedItems.getChildCount();
        for (int i = 0; i < count; i++) {
            flipperChildSizes.add(new Point());
        }

        count = selectedItems.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = selectedItems.getChildAt(i);
            final int index = i;
            // Remember each child's size once laid out, then rotate it
            child.getViewTreeObserver().addOnGlobalLayoutListener(new FlipperLayoutListener(this, child, index, selectedItems));
        }
        // In landscape the mask list scrolls vertically, and otherwise it scrolls horizontally.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), getMaskPanelOrientation(), false);
        layoutManager.setOrientation(getMaskPanelOrientation());
        maskPanel.setHasFixedSize(true);
        maskPanel.setLayoutManager(layoutManager);
        masksCategoryList.setHasFixedSize(true);
        masksCategoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Starts hidden, and the show_masks_category_button listener toggles it.
        masksCategoryList.setVisibility(View.GONE);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        Log.e("ex1", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        boolean lollipop = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
        // Reuses an existing controller. With the instance retained, a re-created activity reaches
        // this point with camera already set.
        if (camera == null) {
            camera = lollipop ? new CameraController(getActivity()) : new CameraController(getActivity());
        }
        Activity activity = getActivity();
        photoSaver = new ImageSaver(activity);

        // Set parameters
        setRetainInstance(true);
        renderer.setCamera(camera);
        // Each still frame's bytes are decoded into the renderer's input bitmap and rendered
        // through the current filter. The saver receives outputBitmap only inside renderStill's
        // completion runnable.
        camera.setPictureListener(new FrameCallback() {
            @Override
            public void onFrame(byte[] data) {
                // The still goes through the current effect, then is saved.
                renderer.inputBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                renderer.renderStill(new Runnable() {
                    @Override
                    public void run() {
                        photoSaver.saveImage(renderer.outputBitmap);
                    }
                });
            }
        });
        // ImageFilterTools keeps the controller statically, so effects can reach the camera.
        ImageFilterTools.setCameraController(camera);

        // The fragment is the shutter's listener, so countdowns arrive in onCountdownTick and
        // finished sequences arrive in onShutterComplete.
        shutter = new CameraShutter(getActivity(), this);

        // Init UI elements
        rootView.findViewById(R.id.more_settings_btn).setOnClickListener(this);

        cameraSettingsView = (RelativeLayout) rootView.findViewById(R.id.camera_settings_view);
        burstModeButton = (RotateImageView) rootView.findViewById(R.id.burst_mode_btn);
        timerModeButton = (RotateImageView) rootView.findViewById(R.id.timer_mode_btn);
        timelapseModeButton = (RotateImageView) rootView.findViewById(R.id.timelapse_mode_btn);
        burstModeButton.setOnClickListener(this);
        timelapseModeButton.setOnClickListener(this);
        timerModeButton.setOnClickListener(this);

        Log.e("TEST", "initSettings()");

        // init settings list
        settingsAdapter = new SettingsListAdapter();

        // add sound
        SettingItem item = new SettingItem("Sound");
        // A new item starts unchecked, so this toggle makes "Sound" start checked (false becomes
        // true).
        item.checked = !item.checked;
        settingsAdapter.add(item);

        ListView listSettings = (ListView) getActivity().findViewById(R.id.settingsContainer);
        listSettings.setAdapter(settingsAdapter);
        listSettings.setOnItemClickListener(this);

        // The flash switcher stays hidden when there is no flash or no flash modes. Otherwise it
        // shows child 2, the same child the btnFlashLightEnabled handler shows together with
        // setFlashMode(0), which matches flashMode 0 here.
        if (!camera.hasFlash()) {
            getActivity().findViewById(R.id.flipperFlash).setVisibility(View.GONE);
        } else if (!camera.supportsFlashModes()) {
            getActivity().findViewById(R.id.flipperFlash).setVisibility(View.GONE);
        } else {
            int flashMode = 0;

            Log.e("ex01", "flashMode " + flashMode);

            ((ViewFlipper) getActivity().findViewById(R.id.flipperFlash)).setDisplayedChild(2);

            rootView.findViewById(R.id.btnFlashLightAuto).setOnClickListener(this);
            rootView.findViewById(R.id.btnFlashLightDisabled).setOnClickListener(this);
            rootView.findViewById(R.id.btnFlashLightEnabled).setOnClickListener(this);
        }

        cameraSettingsButton = (RotateImageView) rootView.findViewById(R.id.camera_settings);
        cameraSettingsContainer = (LinearLayout) rootView.findViewById(R.id.camera_settings_container);
        cameraSettingsSelect = (RotateImageView) rootView.findViewById(R.id.camera_settings_select);

        cameraSettingsButton.setOnClickListener(this);
        cameraSettingsSelect.setOnClickListener(this);

        // The switch-camera button is shown only when the controller reports more than one camera.
        if (camera.hasMultipleCameras()) {
            rootView.findViewById(R.id.switchCam).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.switchCam).setVisibility(View.GONE);
        }

        cameraSettingsContainer.setVisibility(View.VISIBLE);

        ViewFlipper previewFlipper = (ViewFlipper) getActivity().findViewById(R.id.selectedCategoryItemsFlipper);
        // Returns the flipper to its first child if another child was left showing.
        if (previewFlipper.getDisplayedChild() != 0) selectCategory(0, rotationDegrees);

        final RecyclerView maskPanel = (RecyclerView) rootView.findViewById(R.id.glMaskPanel);

        final RecyclerView masksCategoryList = (RecyclerView) rootView.findViewById(R.id.masks_category_list);
        masksCategoryList.setHasFixedSize(true);

        // Mask panel
        if (maskPanelAdapter == null && maskCategoryAdapter == null) {
            //Building mask data
            InputStream input = null;
            try {
                input = getActivity().getAssets().open("mask.json");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            String maskJson = FileUtils.readText(input);
            List<MaskCategory> buildedMasks = null;
            try {
                buildedMasks = MaskJsonParser.parse(maskJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (buildedMasks != null) {
                maskCategoryAdapter = new MaskCategoryAdapter(buildedMasks);

                Context appContext = getActivity().getApplicationContext();
                maskPanelAdapter = new MaskAdapter(appContext);
                // Mask taps go to MaskClickHandler with the fragment. Category taps go to
                // CategorySelectionHandler, which also gets maskPanel so it can refill that panel.
                maskPanelAdapter.clickHandler = new MaskAdapter.MaskClickHandler(this);
                //handle category selection
                maskCategoryAdapter.listener = new MaskCategoryAdapter.CategorySelectionHandler(this, maskPanel);
            }
        }

        // Skipped when the mask data could not be built
        if (maskPanelAdapter != null && maskCategoryAdapter != null) {
            // Restores the category chosen earlier, kept in maskStateHolder, before the mask panel
            // is filled from the selected category.
            int lastPosition = maskStateHolder.selectedPosition;
            if (lastPosition >= 0) {
                maskCategoryAdapter.setPosition(lastPosition);
            }

            maskPanelAdapter.updateMasks(maskCategoryAdapter.selectedCategory);

            masksCategoryList.setAdapter(maskCategoryAdapter);
            maskPanel.setAdapter(maskPanelAdapter);
            maskPanelAdapter.loaded = true;

            maskCategoryAdapter.notifyDataSetChanged();
            maskPanelAdapter.notifyDataSetChanged();
        }

        // Screen taps on the renderer go to ScreenTapHandler with the fragment.
        renderer.setOnScreenTappedListener(new CameraRenderer.ScreenTapHandler(this));

        ImageFilterTools.setCallback(new ImageFilterTools.FilterCallback(this));
        // On API 23 and above, write access to external storage is requested at runtime with
        // request code 102 whenever it has not been granted.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    final void hideColorSplash() {
        // The colour splash overlay is shown only while the current filter is a HueSelectiveFilter
        // (see applyFilter).
        View colorSplashContainer = rootView.findViewById(R.id.colorSplashContainer);
        colorSplashContainer.setVisibility(View.GONE);
    }

    private void showColorSplash() {
        View colorSplashContainer = rootView.findViewById(R.id.colorSplashContainer);
        colorSplashContainer.setVisibility(View.VISIBLE);
    }

    private void selectCategory(int index, int degrees) {
        // Switches the flipper to the given child and rotates that child to the given angle. The
        // index must be within the flipper's children.
        ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.selectedCategoryItemsFlipper);
        flipper.setDisplayedChild(index);
        rotateItem(index, degrees);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The camera's background thread starts here and stops in onPause after the preview has
        // stopped.
        camera.startBackgroundThread();
        Log.e("ex1", "OnResume()");
        if (renderer != null) {

            renderer.onResume();

            // A render is requested only when the renderer reports no dirty frame.
            if (!renderer.frameDirty) {
                Log.e("ex1", "mRenderer.requestRender();");

                renderer.requestRender();
            }
        }

        // Drop the bitmaps left from the previous session
        // Bitmaps left in the renderer are recycled and their fields cleared, so later null checks
        // see them as gone.
        if (renderer.outputBitmap != null) {
            renderer.outputBitmap.recycle();
            renderer.outputBitmap = null;
        }
        if (renderer.inputBitmap != null) {
            renderer.inputBitmap.recycle();
            renderer.inputBitmap = null;
        }

        View right_panel = getActivity().findViewById(R.id.previewLayoutRightPanel);
        if (right_panel != null) {
            right_panel.setVisibility(View.VISIBLE);
        }

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Falls back to "None" when nothing is saved. The null check covers a null read.
        String savedEffect = preferences.getString("FILTERNAME", "None");

        if (savedEffect == null) {
            savedEffect = "None";
        }
        // The saved filter is rebuilt by name and applied before its controls are built, so
        // filterBinding already wraps it when the controls set their default values. "Mask" gets
        // no controls here.
        GlFilter filter = ImageFilterTools.createFilter(getActivity(), null, savedEffect);
        applyFilter(filter);
        filterName = savedEffect;
        if (!savedEffect.equals("Mask")) {
            setupFilterControls(savedEffect);
        }
        // The controls were just built, but every parameter panel is hidden again and both open
        // flags are cleared, so the screen always resumes with its panels closed.
        hideAllParams();
        rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
        rootView.findViewById(R.id.parameters_mask).setVisibility(View.GONE);
        effectParamsOpen = false;
        maskParamsOpen = false;
        hideColorSplash();

        // An analytics event is logged on every resume.
        PAanalytics.logEvent(getActivity().getApplicationContext(), new CameraEvent());
    }

    @Override
    public final void onPause() {
        Log.e("ex1", "OnPause()");
        // The preview stops before the background thread it uses is stopped.
        camera.stopPreview();
        camera.stopBackgroundThread();
        super.onPause();
        if (renderer != null) {
            renderer.onPause();
        }
        sensorManager.unregisterListener(this);
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // filterName is saved first, and then the effect is replaced with "None". filterName
        // itself is not changed, so the next onResume restores the user's effect.
        editor.putString("FILTERNAME", filterName);
        editor.apply();
        GlFilter filter = ImageFilterTools.createFilter(getActivity().getApplicationContext(), null, "None");
        applyFilter(filter);
    }

    @Override
    public final void onDestroy() {
        Log.e("ex1", "onDestroy()");
        super.onDestroy();
        Log.e("ex1", "surface onDestroy");
        // Marks the surface as gone and releases the SurfaceTexture when there is one. After this
        // the renderer cannot start a preview on it.
        renderer.surfaceAvailable = false;
        if (renderer.surfaceTexture != null) {
            renderer.surfaceTexture.release();
        }
        orientationListener.disable();
    }

    @Override
    public final void onClick(View v) {

        int childId;
        // Each case picks which flipper child to show. The more-settings button toggles between
        // children 0 and 1, and every other id returns to child 0.
        ViewFlipper fl = (ViewFlipper) rootView.findViewById(R.id.selectedCategoryItemsFlipper);
        switch (v.getId()) {
            case R.id.more_settings_btn:

                Log.e("TEST", "more_settings_btn");

                childId = fl.getDisplayedChild() == 0 ? 1 : 0;
                break;

            case R.id.btnFlashLightAuto://Auto

                ((ViewFlipper) rootView.findViewById(R.id.flipperFlash)).setDisplayedChild(1);
                camera.setFlashMode(1);
                Log.e("ex01", "FlashLight ON -> " + 1);
                childId = 0;
                break;

            case R.id.btnFlashLightEnabled://ON

                ((ViewFlipper) rootView.findViewById(R.id.flipperFlash)).setDisplayedChild(2);
                camera.setFlashMode(0);
                Log.e("ex01", "FlashLight OFF -> " + 0);
                childId = 0;
                break;

            case R.id.btnFlashLightDisabled://OFF

                ((ViewFlipper) rootView.findViewById(R.id.flipperFlash)).setDisplayedChild(0);
                camera.setFlashMode(2);

                Log.e("ex01", "FlashLight AUTO -> " + 2);
                childId = 0;
                break;

            case R.id.camera_settings:
                Log.e("TEST", "camera_settings");
                // Opens the settings view and then falls through. changeShutterMode with the
                // current mode moves that mode to its next option, and NORMAL matches no branch
                // there, so nothing changes in that case.
                cameraSettingsView.setVisibility(View.VISIBLE);
                cameraSettingsContainer.setVisibility(View.GONE);
                // falls through
            case R.id.camera_settings_select:
                changeShutterMode(CameraShutter.getMode());
                childId = 0;
                break;
            case R.id.burst_mode_btn:
                sequenceRunning = false;
                changeShutterMode(CameraShutter.ShutterMode.BURST);
                childId = 0;
                break;
            case R.id.timer_mode_btn:
                changeShutterMode(CameraShutter.ShutterMode.TIMER);
                childId = 0;
                break;
            case R.id.timelapse_mode_btn:
                Log.e("TEST", "capture listener TIME_LAPSE 2");
                // Falls through to the default case, which sets childId to 0.
                changeShutterMode(CameraShutter.ShutterMode.TIME_LAPSE);
                // falls through
            default:
                childId = 0;
                break;
        }
        selectCategory(childId, rotationDegrees);
        // After any click, the checked mode of the current effect's radio group is sent again. The
        // ids map to indices 0 to 4 in button order. A null group gives id 0, which matches no
        // case.
        int checkedId = modeGroup != null ? modeGroup.getCheckedRadioButtonId() : 0;
        switch (checkedId) {
            case R.id.modeNormal:
                filterBinding.apply(0, "");
                break;
            case R.id.modeScreen:
                filterBinding.apply(1, "");
                break;
            case R.id.modeOverlay:
                filterBinding.apply(2, "");
                break;
            case R.id.modeDifferent:
                filterBinding.apply(3, "");
                break;
            case R.id.modeMultiply:
                filterBinding.apply(4, "");
                break;
            case R.id.lomo_mode_1:
                filterBinding.apply(0, "");
                break;
            case R.id.lomo_mode_2:
                filterBinding.apply(1, "");
                break;
            case R.id.lomo_mode_3:
                filterBinding.apply(2, "");
                break;
            case R.id.lomo_mode_4:
                filterBinding.apply(3, "");
                break;
            case R.id.lomo_mode_5:
                filterBinding.apply(4, "");
                break;
            case R.id.mirror_mode1:
                filterBinding.apply(0, "");
                break;
            case R.id.mirror_mode2:
                filterBinding.apply(1, "");
                break;
            case R.id.sharpen_mode1:
                filterBinding.apply(0, "");
                break;
            case R.id.sharpen_mode2:
                filterBinding.apply(1, "");
                break;
            default:
                break;
        }
    }

    private void rotateItem(int index, int value) {
        Point point = flipperChildSizes.get(index);
        int x = point.x;
        int y = point.y;
        ViewFlipper viewFlipper = (ViewFlipper) rootView.findViewById(R.id.selectedCategoryItemsFlipper);
        View v = viewFlipper.getChildAt(index);
        // The item is turned opposite to the device. For example, rotationDegrees 90 gives value
        // 270.
        value = 360 - value;
        float tx = 0;
        float ty = 0;
        // flipperChildSizes holds the size each flipper child had at its first layout. Until then it
        // is 0 x 0 and the item is left untouched. index must be below flipperChildSizes.size(),
        // which equals the flipper's child count.
        if (x > 0 && y > 0) {
            if (v != null) {
                // At 90 or 270 the item is shifted so its rotated box stays in place. For example,
                // a 200 x 80 child gives tx = -100 + 40 = -60 and ty = -40 + 100 = 60 (integer
                // halves).
                if (value == 270 || value == 90) {
                    tx += -x / 2 + y / 2;
                    ty += -y / 2 + x / 2;
                }
                v.setTranslationX(tx);
                v.setTranslationY(ty);
                v.setRotation(value);
            }
        }
    }

    private void applyFilter(GlFilter newfilter) {
        // A null argument replaces the filter only when there is no current filter. Otherwise it
        // keeps currentFilter and just refreshes the splash view and the listener below.
        if (currentFilter == null || newfilter != null) {
            // The outgoing mask filter's bitmap is recycled and its field cleared before the
            // filter is replaced.
            if (currentFilter instanceof MaskBlendFilter2 && ((MaskBlendFilter2) currentFilter).mask != null) {
                Mask mask = ((MaskBlendFilter2) currentFilter).mask;
                if (mask.bitmap != null && !mask.bitmap.isRecycled()) {
                    mask.bitmap.recycle();
                    mask.bitmap = null;
                }
            }
            currentFilter = newfilter;
            // Hand the new filter to the renderer's GL thread
            final CameraRenderer cameraRenderer = renderer;
            // The task captures this filter in a final local, so it installs this filter even if
            // currentFilter changes again before the GL thread runs it.
            final GlFilter filter = currentFilter;
            Runnable setFilterTask = new Runnable() {
                @Override
                public void run() {
                    cameraRenderer.filter = filter;
                }
            };
            // pendingTasks is shared with the renderer, so it is changed only while holding its
            // lock.
            synchronized (cameraRenderer.pendingTasks) {
                cameraRenderer.pendingTasks.add(setFilterTask);
            }
            filterBinding = new ImageFilterTools.FilterBinding(currentFilter);
        }
        if (currentFilter instanceof HueSelectiveFilter) {
            showColorSplash();
        } else {
            hideColorSplash();
        }
        // Every call re-attaches PhotoBitmapCallback to a MaskBlendFilter, including a filter kept
        // from an earlier call.
        if (currentFilter instanceof MaskBlendFilter) {
            ((MaskBlendFilter) currentFilter).listener = new PhotoBitmapCallback(this);
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Object item = parent.getItemAtPosition(pos);
        if (item instanceof NullDescription) {
            parent.getId();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Returns the flipper to its first child, then sends the newly checked mode's index (0 to
        // 4) to filterBinding, using the same id mapping as onClick.
        ViewFlipper fl = (ViewFlipper) getActivity().findViewById(R.id.selectedCategoryItemsFlipper);
        if (fl.getDisplayedChild() != 0) selectCategory(0, rotationDegrees);

        switch (checkedId) {
            case R.id.modeNormal:
                filterBinding.apply(0, "");
                return;
            case R.id.modeScreen:
                filterBinding.apply(1, "");
                return;
            case R.id.modeOverlay:
                filterBinding.apply(2, "");
                return;
            case R.id.modeDifferent:
                filterBinding.apply(3, "");
                return;
            case R.id.modeMultiply:
                filterBinding.apply(4, "");
                return;
            case R.id.lomo_mode_1:
                filterBinding.apply(0, "");
                return;
            case R.id.lomo_mode_2:
                filterBinding.apply(1, "");
                return;
            case R.id.lomo_mode_3:
                filterBinding.apply(2, "");
                return;
            case R.id.lomo_mode_4:
                filterBinding.apply(3, "");
                return;
            case R.id.lomo_mode_5:
                filterBinding.apply(4, "");
                return;
            case R.id.mirror_mode1:
                filterBinding.apply(0, "");
                return;
            case R.id.mirror_mode2:
                filterBinding.apply(1, "");
                return;
            case R.id.sharpen_mode1:
                filterBinding.apply(0, "");
                return;
            case R.id.sharpen_mode2:
                filterBinding.apply(1, "");
                return;
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View itemView, int pos, long id) {

        // Any tap in the list first returns the flipper to child 0.
        if (((ViewFlipper) rootView.findViewById(R.id.selectedCategoryItemsFlipper)).getDisplayedChild() != 0) {
            selectCategory(0, rotationDegrees);
        }
        Adapter adapter = adapterView.getAdapter();
        if (adapter instanceof SettingsListAdapter) {
            SettingItem item = ((SettingsListAdapter) adapter).getItem(pos);
            // Only the "Sound" row acts. The other named rows are ignored.
            if (!item.name.equals("White Balance") && !item.name.equals("ISO") && !item.name.equals("Resolution")
                    && !item.name.equals("Scene Modes") && !item.name.equals("Image Size")
                    && !item.name.equals("Color Effects") && !item.name.equals("Geo tag")) {
                if (item.name.equals("Sound")) {

                    // The row's flag is flipped and sent to the camera. The row's checkbox is
                    // found by the tag that getView set to the item name.
                    item.checked = !item.checked;
                    camera.setShutterSoundEnabled(item.checked);
                    if (camera != null) {
                        camera.setShutterSoundEnabled(item.checked);
                    }
                    ((CheckBox) itemView.findViewWithTag("Sound")).setChecked(item.checked);
                }
            }
        } else if (adapter instanceof EffectListAdapter) {
            EffectListAdapter adapter1 = (EffectListAdapter) adapter;
            adapter1.getItem(pos);
        }

    }

    /**
     * Starts and controls counter view while Burst, Timelapse or Timer is active
     *
     * @param count -- respective action count down
     */
    @Override
    public final void onCountdownTick(final int count) {

        // The counter is created on the first tick as a 100 dp square centred in
        // camera_main_layout. For example, at a density of 2.0 that is 200 px. It is rotated to
        // the current device angle.
        if (counterView == null) {
            Log.e("TEST", "counterTextView == null");
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px, px);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            counterView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.counter_text_layout, null);
            ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.camera_main_layout);
            parent.addView(counterView, lp);

            counterView.setRotation(360 - rotationDegrees);
        }
        if (counterView != null) {
            Log.e("TEST", "counterTextView != null");

            // TIMER and TIME_LAPSE always show the count. BURST shows it until the count reaches
            // 0, when it hides the counter, shows the left panel shadow and returns before
            // showCounter runs. NORMAL updates nothing.
            if (CameraShutter.getMode() != CameraShutter.ShutterMode.TIME_LAPSE
                    && CameraShutter.getMode() != CameraShutter.ShutterMode.TIMER) {
                if (CameraShutter.getMode() == CameraShutter.ShutterMode.BURST) {
                    if (count == 0) {
                        showCounter(false);
                        rootView.findViewById(R.id.left_panel_shadow).setVisibility(View.VISIBLE);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) counterView.findViewById(R.id.counter_value)).setText("" + count);
                        }
                    });
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) counterView.findViewById(R.id.counter_value)).setText("" + count);
                    }
                });
            }
        }
        // Whether the counter stays visible is decided by counterVisible, not by the mode.
        showCounter(counterVisible);
    }

    private void showCounter(final boolean visibility) {
        // Does nothing until the first countdown tick has created the counter. The change runs on
        // the UI thread, so this method can be called from the shutter's callbacks.
        if (counterView != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visibility) {
                        counterView.setVisibility(View.VISIBLE);
                        counterView.setRotation(360 - rotationDegrees);
                    } else {
                        // INVISIBLE rather than GONE, so the counter keeps its place in the
                        // layout.
                        counterView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

    }

    /**
     * Interplay between Camera and Shutter components
     */
    @Override
    public final void onShutterComplete() {
        // No picture is taken while a mode switch is in progress. In BURST the shutter is not
        // reset, so its state carries over to the next shots.
        if (!shutterChanging) {
            cameraSettingsView.setVisibility(View.GONE);
            cameraSettingsContainer.setVisibility(View.VISIBLE);
            camera.takePicture();
            if (CameraShutter.getMode() != CameraShutter.ShutterMode.BURST) {
                shutter.reset();
                showCounter(false);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        float roll = event.values[2];
        float[] currentAxis = event.values;

        // Only values[2], the roll, is used. A value strictly between -75 and 20 sets false, and
        // anything else sets true. For example, roll 0 gives false, and roll 30 or -75 gives true.
        if (roll < 20.0 && roll > -75.0) {
            renderer.setSensorOrientation(false);
        } else {
            renderer.setSensorOrientation(true);
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Camera mode controls
     * handles Burst, Timer & Timelapse modes
     *
     * @param mode -- ShutterMode received from shutter after click
     */
    private void changeShutterMode(final CameraShutter.ShutterMode mode) {
        // Each call advances one mode to its next option and turns the other two off. Past the
        // last option (length - 2) it resets to NORMAL. For example, burst goes -1, then 0 to 4,
        // then 5 resets, so the sixth tap turns it off.
        if (mode == CameraShutter.ShutterMode.BURST) {
            Log.e("TEST", "initCameraModeParam BURST");

            burstIndex++;
            if (burstIndex <= burstIcons.length - 2 && burstIndex >= 0) {
                timerIndex = -1;
                timelapseIndex = -1;
                applyModeIndex(mode, burstIndex, burstIcons);
            } else {
                resetCameraMode();
            }
        } else if (mode == CameraShutter.ShutterMode.TIMER) {
            Log.e("TEST", "initCameraModeParam TIMER");

            timerIndex++;
            if (timerIndex <= timerIcons.length - 2 && timerIndex >= 0) {
                burstIndex = -1;
                timelapseIndex = -1;
                applyModeIndex(mode, timerIndex, timerIcons);
            } else {
                resetCameraMode();
            }
        } else if (mode == CameraShutter.ShutterMode.TIME_LAPSE) {
            Log.e("TEST", "capture listener TIME_LAPSE 3");

            timelapseIndex++;
            if (timelapseIndex <= timelapseIcons.length - 2 && timelapseIndex >= 0) {
                timerIndex = -1;
                burstIndex = -1;
                applyModeIndex(mode, timelapseIndex, timelapseIcons);
            } else {
                resetCameraMode();
            }
        }
    }

    /**
     * Changes mode to normal
     */
    final void resetCameraMode() {
        // Sets all three indices to -1, so updateModeIcons shows every "off" icon. It also hides
        // the mode indicator and the counter before the shutter goes back to NORMAL.
        showSettingsIcon(false, 0);
        showCounter(false);
        timerIndex = -1;
        burstIndex = -1;
        timelapseIndex = -1;
        // Reset Mode icons
        updateModeIcons();
        shutter.setMode(CameraShutter.ShutterMode.NORMAL);
    }

    /**
     * Applies current mode
     *
     * @param mode  shutter mode to switch to
     * @param value index of the selected option within the mode
     * @param icons icons of the mode, the first one meaning "off"
     */
    private void applyModeIndex(CameraShutter.ShutterMode mode, int value, int[] icons) {
        // Runs after the caller has updated the indices, so the icons already reflect the new
        // choice. displayedIconId takes icons[value + 1]. For example, timer option 0 shows
        // timerIcons[1].
        updateModeIcons();
        int displayedIconId = icons[value + 1];
        counterVisible = true;
        // When the mode changes, shutterChanging blocks pictures, the old sequence is stopped, and
        // the new mode's starting count goes straight to the listener so the counter shows it at
        // once.
        if (CameraShutter.getMode() != mode) {
            shutterChanging = true;
            shutter.stop();
            shutter.setMode(mode);
            CameraShutter current = shutter;
            if (CameraShutter.currentMode == CameraShutter.ShutterMode.TIMER) {
                current.listener.onCountdownTick(current.timerState.getCount());
            } else if (CameraShutter.currentMode == CameraShutter.ShutterMode.TIME_LAPSE) {
                current.listener.onCountdownTick(current.timeLapseState.getCount());
            } else if (CameraShutter.currentMode == CameraShutter.ShutterMode.BURST) {
                current.listener.onCountdownTick(current.burstState.getCount());
            }
        }
        // changeShutterMode calls this only with value 0 or more. The value is stored both in the
        // shutter and in selectedIndex, which toggleShutter reuses.
        if (value >= 0) {
            shutter.setIndex(value);
            selectedIndex = value;
        }
        showSettingsIcon(true, displayedIconId);

    }

    private void updateModeIcons() {
        // Each index is off by one relative to its array, so -1 maps to the "off" icon at position
        // 0.
        timerModeButton.setImageDrawable(getResources().getDrawable(timerIcons[timerIndex + 1]));
        burstModeButton.setImageDrawable(getResources().getDrawable(burstIcons[burstIndex + 1]));
        timelapseModeButton.setImageDrawable(getResources().getDrawable(timelapseIcons[timelapseIndex + 1]));

    }

    private void showSettingsIcon(boolean showIndicator, int resourceID) {
        if (showIndicator) {
            cameraSettingsSelect.setVisibility(View.VISIBLE);
            cameraSettingsSelect.setImageDrawable(getResources().getDrawable(resourceID));
        } else {
            cameraSettingsSelect.setVisibility(View.GONE);

        }
    }

    /**
     * @return the mask panel's list orientation for the current screen orientation
     */
    private int getMaskPanelOrientation() {
        // The result is a LinearLayout orientation constant that onViewCreated passes to
        // LinearLayoutManager.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    private void hideAllParams() {
        // Hides every parameter group, including the mask category list. The overlay image may be
        // absent from the layout, so it is checked for null.
        rootView.findViewById(R.id.params_Container).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_lomo).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_mirror).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_ghost).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_sharpen).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_mirror).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_swirl).setVisibility(View.GONE);
        rootView.findViewById(R.id.camera_effect_hue).setVisibility(View.GONE);
        rootView.findViewById(R.id.colorsplashParamsLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.masks_category_list).setVisibility(View.GONE);

        rootView.findViewById(R.id.seekBarContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.GONE);
        rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.GONE);
        rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.GONE);
        rootView.findViewById(R.id.seekBarLayout4).setVisibility(View.GONE);
        rootView.findViewById(R.id.seekBarMaskContainer).setVisibility(View.GONE);

        if (rootView.findViewById(R.id.overlay_adapter_image_id) != null) {
            rootView.findViewById(R.id.overlay_adapter_image_id).setVisibility(View.GONE);
        }
    }

    private void setupFilterControls(String filtername) {
        // Everything is hidden first, and the four generic seek bars are bound to this listener
        // with their labels and value texts. Each case then shows its own group and sets defaults.
        // Because onProgressChanged ignores fromUser, a setProgress call that changes the value
        // also sends it through filterBinding.
        hideAllParams();
        seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
        seekBar3.setOnSeekBarChangeListener(this);
        seekBar4 = (SeekBar) rootView.findViewById(R.id.SeekBar4);
        seekBar4.setOnSeekBarChangeListener(this);

        label1 = (TextView) rootView.findViewById(R.id.seekBarText1);
        label2 = (TextView) rootView.findViewById(R.id.seekBarText2);
        label3 = (TextView) rootView.findViewById(R.id.seekBarText3);
        label4 = (TextView) rootView.findViewById(R.id.seekBarText4);
        value1 = (TextView) rootView.findViewById(R.id.seekBarValue1);
        value2 = (TextView) rootView.findViewById(R.id.seekBarValue2);
        value3 = (TextView) rootView.findViewById(R.id.seekBarValue3);
        value4 = (TextView) rootView.findViewById(R.id.seekBarValue4);

        // A name with no case falls to default and leaves every parameter panel hidden.
        switch (filtername) {
            case "None":
                rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                break;
            case "Mirror":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_mirror).setVisibility(View.VISIBLE);
                modeGroup = null;
                modeGroup = (RadioGroup) rootView.findViewById(R.id.mirror_effect_modes);
                modeGroup.setOnCheckedChangeListener(this);
                modeButton1 = (RadioButton) rootView.findViewById(R.id.mirror_mode1);
                modeButton1.setOnClickListener(this);
                modeButton2 = (RadioButton) rootView.findViewById(R.id.mirror_mode2);
                modeButton2.setOnClickListener(this);
                break;
            case "Ghost":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_ghost).setVisibility(View.VISIBLE);
                modeGroup = null;
                // The blend-mode views are looked up in the activity, not in rootView. The group's
                // change listener is not set here, so a mode reaches filterBinding through
                // onClick's re-send.
                modeGroup = (RadioGroup) getActivity().findViewById(R.id.blend_modes);
                modeButton1 = (RadioButton) getActivity().findViewById(R.id.modeNormal);
                modeButton1.setOnClickListener(this);
                modeButton2 = (RadioButton) getActivity().findViewById(R.id.modeScreen);
                modeButton2.setOnClickListener(this);
                modeButton3 = (RadioButton) getActivity().findViewById(R.id.modeOverlay);
                modeButton3.setOnClickListener(this);
                modeButton4 = (RadioButton) getActivity().findViewById(R.id.modeDifferent);
                modeButton4.setOnClickListener(this);
                modeButton5 = (RadioButton) getActivity().findViewById(R.id.modeMultiply);
                modeButton5.setOnClickListener(this);

                seekBar1 = null;
                seekBar1 = (SeekBar) rootView.findViewById(R.id.fadeSeekBar);
                seekBar1.setProgress(0);
                seekBar1.setOnSeekBarChangeListener(this);

                label1 = (TextView) rootView.findViewById(R.id.fadeText);
                // onProgressChanged rebuilds this text from the part before the colon. For
                // example, "Fade: 0" at progress 35 becomes "Fade: 35".
                label1.setText("Fade: 0");

                final ImageView lastTakenImage = (ImageView) rootView.findViewById(R.id.lastTakenImage);
                doneButton = (Button) rootView.findViewById(R.id.doneBtn);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Assumes the renderer's current filter is a MaskBlendFilter. The saver
                        // gets an immutable copy, while the original is shown and posted.
                        Bitmap bitmap = ((MaskBlendFilter) renderer.filter).outputBitmap;
                        if (bitmap != null) {
                            postBitmap(bitmap);
                            lastTakenImage.setImageBitmap(bitmap);
                            photoSaver.saveImage(bitmap.copy(bitmap.getConfig(), false));

                            doneButton.setEnabled(false);
                        }

                    }
                });

                Button resetButton = (Button) rootView.findViewById(R.id.resetBtn);
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("TEST", "reset");
                        rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                        // Hides the parameters and calls onRelease on a MaskBlendFilter. Other
                        // filter types are left alone.
                        if (currentFilter instanceof MaskBlendFilter) {
                            ((MaskBlendFilter) currentFilter).onRelease();
                        }
                    }
                });
                break;
            case "Color Splash":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.colorsplashParamsLayout).setVisibility(View.VISIBLE);
                ImageView hueTransitionIndicator = (ImageView) rootView.findViewById(R.id.selected_color_image);
                // When the user removes the colour selector, SelectorRemoveHandler receives the
                // hue indicator image.
                ColorSplashForegroundView.setOnColorSplashSelectorRemoveListener(
                        new ColorSplashForegroundView.SelectorRemoveHandler(this, hueTransitionIndicator));

                // Init MinHue seekBar
                minHueText = (TextView) rootView.findViewById(R.id.min_delta_hue_value_text);
                minHueText.setText("MinHue:");
                value1 = (TextView) rootView.findViewById(R.id.seekBarValueC1);
                value1.setText("30");
                SeekBar minHueSeek = (SeekBar) rootView.findViewById(R.id.min_delta_hue_seekbar);
                minHueSeek.setMax(100);
                minHueSeek.setProgress(30);
                minHueSeek.setOnSeekBarChangeListener(this);

                maxHueText = (TextView) rootView.findViewById(R.id.max_delta_hue_value_text);
                maxHueText.setText("MaxHue:");
                value2 = (TextView) rootView.findViewById(R.id.seekBarValueC2);
                value2.setText("30");
                SeekBar maxHueSeek = (SeekBar) rootView.findViewById(R.id.max_delta_hue_seekbar);
                maxHueSeek.setMax(100);
                maxHueSeek.setProgress(30);
                maxHueSeek.setOnSeekBarChangeListener(this);

                Button button = (Button) rootView.findViewById(R.id.reset_color_splash);
                // Reset shows the splash overlay again, passes through a PassThroughFilter, and
                // then installs a fresh HueSelectiveFilter that is also handed to
                // ColorSplashForegroundView.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootView.findViewById(R.id.colorsplashParamsLayout).setVisibility(View.GONE);
                        rootView.findViewById(R.id.parameters).setVisibility(View.GONE);
                        showColorSplash();
                        applyFilter(new PassThroughFilter());
                        HueSelectiveFilter mFilter = new HueSelectiveFilter();
                        applyFilter(mFilter);
                        ColorSplashForegroundView.setColorSplash(mFilter);
                    }
                });
                break;
            case "Mask":
                rootView.findViewById(R.id.seekBarMaskContainer).setVisibility(View.VISIBLE);
                seekBar1 = null;

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBarMask);
                seekBar1.setOnSeekBarChangeListener(this);
                // The progress is set to 0 before the maximum is set to 100.
                seekBar1.setProgress(0);
                seekBar1.setMax(100);
                label1 = (TextView) rootView.findViewById(R.id.seekBarMaskText);
                label1.setText("Fade:");
                value1 = (TextView) rootView.findViewById(R.id.maskValue);
                value1.setText("0");
                break;
            case "Neon":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout4).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                // This case and several below reuse the generic label and value views that the top
                // of the method bound. Each sets defaults of 50, 50, 50 and 0 on the first to
                // fourth bars.
                label1.setText("Lines:");
                value1.setText("50");
                seekBar1.setProgress(50);
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                label3.setText("Brightness:");
                value3.setText("50");
                seekBar3.setProgress(50);
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                label2.setText("Contrast:");
                value2.setText("50");
                seekBar2.setProgress(50);
                seekBar4 = (SeekBar) rootView.findViewById(R.id.SeekBar4);
                label4.setText("Fade:");
                value4.setText("0");
                seekBar4.setProgress(0);
                break;

            case "LightCross":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);

                seekBar1.setProgress(50);
                seekBar2.setProgress(50);
                seekBar3.setProgress(0);

                label1.setText("Contrast:");
                value1.setText("50");

                label2.setText("Brightness:");
                value2.setText("50");

                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Sharpen":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_sharpen).setVisibility(View.VISIBLE);

                seekBar1 = null;
                seekBar1 = (SeekBar) rootView.findViewById(R.id.sharpenSeekBar);
                seekBar1.setOnSeekBarChangeListener(this);
                seekBar1.setProgress(0);
                label1 = (TextView) rootView.findViewById(R.id.sharpenText);
                label1.setText("Fade:");
                value1 = (TextView) rootView.findViewById(R.id.sharpenValue);
                value1.setText("0");
                modeGroup = null;
                modeGroup = (RadioGroup) rootView.findViewById(R.id.sharpen_effect_modes);
                modeGroup.setOnCheckedChangeListener(this);
                modeButton1 = (RadioButton) rootView.findViewById(R.id.sharpen_mode1);
                modeButton1.setOnClickListener(this);
                modeButton2 = (RadioButton) rootView.findViewById(R.id.sharpen_mode2);
                modeButton2.setOnClickListener(this);
                break;
            case "Swirl":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_swirl).setVisibility(View.VISIBLE);
                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBarRadius);
                seekBar1.setOnSeekBarChangeListener(this);
                seekBar1.setMax(100);
                seekBar1.setProgress(50);
                label1 = (TextView) rootView.findViewById(R.id.seekBarRadiusText1);
                label1.setText("Radius:");
                value1 = (TextView) rootView.findViewById(R.id.seekBarRadiusValue1);
                value1.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBarAngle);
                seekBar2.setOnSeekBarChangeListener(this);
                // The angle bar goes up to 180 and starts at 20. The radius bar goes up to 100 and
                // starts at 50.
                seekBar2.setMax(180);
                seekBar2.setProgress(20);
                label2 = (TextView) rootView.findViewById(R.id.seekBarAngleText);
                label2.setText("Angle:");
                value2 = (TextView) rootView.findViewById(R.id.seekBarAngleValue);
                value2.setText("20");
                break;
            case "Hue":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_hue).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBarHue);
                seekBar1.setOnSeekBarChangeListener(this);
                // The hue bar covers 0 to 360 and starts at 240. onProgressChanged sends
                // saturation as progress - 50, so its default of 70 sends 20.
                seekBar1.setMax(360);
                seekBar1.setProgress(240);
                label1 = (TextView) rootView.findViewById(R.id.seekBarHueText1);
                label1.setText("Hue:");
                value1 = (TextView) rootView.findViewById(R.id.seekBarHueValue1);
                value1.setText("240");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBarSat);
                seekBar2.setOnSeekBarChangeListener(this);
                seekBar2.setProgress(70);
                label2 = (TextView) rootView.findViewById(R.id.seekBarSatText);
                label2.setText("Saturation:");
                value2 = (TextView) rootView.findViewById(R.id.seekBarSatValue);
                value2.setText("70");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBarFade);
                seekBar3.setOnSeekBarChangeListener(this);
                seekBar3.setProgress(0);
                label3 = (TextView) rootView.findViewById(R.id.seekBarFadeText);
                label3.setText("Fade:");
                value3 = (TextView) rootView.findViewById(R.id.seekBarFadeValue);
                value3.setText("0");
                break;

            case "Contour":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout4).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(50);
                label1.setText("Lines:");
                value1.setText("50");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(50);
                label3.setText("Brightness:");
                value3.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(50);
                label2.setText("Contrast:");
                value2.setText("50");
                seekBar4 = (SeekBar) rootView.findViewById(R.id.SeekBar4);
                seekBar4.setProgress(0);
                label4.setText("Fade:");
                value4.setText("0");
                break;

            case "WaterColor":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout4).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(50);
                label1.setText("Lines:");
                value1.setText("50");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(50);
                label3.setText("Brightness:");
                value3.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(50);
                label2.setText("Contrast:");
                value2.setText("50");
                seekBar4 = (SeekBar) rootView.findViewById(R.id.SeekBar4);
                seekBar4.setProgress(0);
                label4.setText("Fade:");
                value4.setText("0");
                break;

            case "Gouache":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout4).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(50);
                label1.setText("Lines:");
                value1.setText("50");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(50);
                label3.setText("Brightness:");
                value3.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(50);
                label2.setText("Contrast:");
                value2.setText("50");
                seekBar4 = (SeekBar) rootView.findViewById(R.id.SeekBar4);
                seekBar4.setProgress(0);
                label4.setText("Fade:");
                value4.setText("0");
                break;

            case "Comic":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = null;
                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(80);
                label1.setText("Lines:");
                value1.setText("80");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(80);

                label2.setText("Brightness:");
                value2.setText("80");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(0);
                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Pastel":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(50);
                label1.setText("Contrast:");
                value1.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(50);

                label2.setText("Brightness:");
                value2.setText("50");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(0);
                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Sketcher":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(50);
                label1.setText("Contrast:");
                value1.setText("50");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(50);

                label2.setText("Brightness:");
                value2.setText("50");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(0);
                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Poster":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                // The defaults here are small counts. "Colors Count" starts at 6, saturation at 10
                // and lightness at 20.
                seekBar1.setProgress(6);
                label1.setText("Colors Count:");
                value1.setText("6");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(10);

                label2.setText("Saturation:");
                value2.setText("10");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(20);
                label3.setText("Lightness:");
                value3.setText("20");
                break;

            case "Graphite":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(0);
                label1.setText("Fade:");
                value1.setText("0");
                break;

            case "Holga1":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                seekBar1.setProgress(25);
                label1.setText("Left:");
                value1.setText("25");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(25);
                label2.setText("Right:");
                value2.setText("25");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(0);
                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Holga2":
                rootView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout1).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout2).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.seekBarLayout3).setVisibility(View.VISIBLE);

                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBar1);
                // Uses the same layout as Holga1, but with left and right defaults of 3 instead of
                // 25.
                seekBar1.setProgress(3);
                label1.setText("Left:");
                value1.setText("3");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBar2);
                seekBar2.setProgress(3);
                label2.setText("Right:");
                value2.setText("3");
                seekBar3 = (SeekBar) rootView.findViewById(R.id.SeekBar3);
                seekBar3.setProgress(0);
                label3.setText("Fade:");
                value3.setText("0");
                break;

            case "Lomo":
                rootView.findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.camera_effect_lomo).setVisibility(View.VISIBLE);
                seekBar1 = null;
                seekBar2 = null;
                seekBar1 = (SeekBar) rootView.findViewById(R.id.SeekBarLomo1);
                seekBar1.setOnSeekBarChangeListener(this);
                seekBar1.setProgress(45);
                label1 = (TextView) rootView.findViewById(R.id.lomoValue1);
                label1.setText("Amount:");
                value1 = (TextView) rootView.findViewById(R.id.seekBarValueLomo1);
                value1.setText("45");
                seekBar2 = (SeekBar) rootView.findViewById(R.id.SeekBarLomo2);
                seekBar2.setOnSeekBarChangeListener(this);
                seekBar2.setProgress(0);
                label2 = (TextView) rootView.findViewById(R.id.lomoValue2);
                label2.setText("Contrast:");
                value2 = (TextView) rootView.findViewById(R.id.seekBarValueLomo2);
                value2.setText("0");
                modeGroup = null;
                modeGroup = (RadioGroup) rootView.findViewById(R.id.lomo_mode);
                modeGroup.setOnCheckedChangeListener(this);
                modeButton1 = (RadioButton) rootView.findViewById(R.id.lomo_mode_1);
                modeButton1.setOnClickListener(this);
                modeButton2 = (RadioButton) rootView.findViewById(R.id.lomo_mode_2);
                modeButton2.setOnClickListener(this);
                modeButton3 = (RadioButton) rootView.findViewById(R.id.lomo_mode_3);
                modeButton3.setOnClickListener(this);
                modeButton4 = (RadioButton) rootView.findViewById(R.id.lomo_mode_4);
                modeButton4.setOnClickListener(this);
                modeButton5 = (RadioButton) rootView.findViewById(R.id.lomo_mode_5);
                modeButton5.setOnClickListener(this);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Dispatches on the bar's id. Each bar shows its progress in the value text that
        // setupFilterControls last bound and sends it to filterBinding under a key from "SeekBar1"
        // to "SeekBar4", which selects the filter parameter.
        switch (seekBar.getId()) {
            case R.id.fadeSeekBar:
                String[] spliter = label1.getText().toString().split(":");
                label1.setText(spliter[0] + ": " + progress);
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBarHue:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBarSat:
                label2.setText(label2.getText());
                value2.setText(String.valueOf(progress));
                // Saturation is centred on zero. For example, progress 70 sends 20, and progress 0
                // sends -50.
                filterBinding.apply(progress - 50, "SeekBar2");
                break;
            case R.id.SeekBarFade:
                label3.setText(label3.getText());
                value3.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar3");
                break;
            case R.id.SeekBarLomo1:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBarLomo2:
                label2.setText(label2.getText());
                value2.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar2");
                break;
            case R.id.sharpenSeekBar:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBarRadius:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBarAngle:
                label2.setText(label2.getText());
                value2.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar2");
                break;
            case R.id.min_delta_hue_seekbar:
                minHueText.setText(minHueText.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.max_delta_hue_seekbar:
                maxHueText.setText(maxHueText.getText());
                value2.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar2");
                break;
            case R.id.SeekBar1:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;
            case R.id.SeekBar2:
                label2.setText(label2.getText());
                value2.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar2");
                break;
            case R.id.SeekBar3:
                label3.setText(label3.getText());
                value3.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar3");
                break;
            case R.id.SeekBar4:
                label4.setText(label4.getText());
                value4.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar4");
                break;
            case R.id.SeekBarMask:
                label1.setText(label1.getText());
                value1.setText(String.valueOf(progress));
                filterBinding.apply(progress, "SeekBar1");
                break;

            default:
                break;
        }


    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final RecyclerView getMasksCategoryList() {
        // Returns null before a view exists or when the layout has no category list.
        return rootView != null ? (RecyclerView) rootView.findViewById(R.id.masks_category_list) : null;
    }

    final class EffectListAdapter extends ArrayAdapter<NullDescription> {
        protected EffectListAdapter() {
            super(null, 0);
        }
    }

    final class SettingItem {
        /**
         * visible decides whether getView shows the row's checkbox, and checked is the state that
         * checkbox shows.
         */
        public boolean visible = false;
        public String name;
        public boolean checked;

        public SettingItem(String name) {
            this.name = name;
            this.visible = true;
            this.checked = false;
        }
    }

    /**
     * The list holds the rows itself and also serves as the ListView's adapter. Observers are
     * notified only when notifyDataSetChanged is called, not on add or remove.
     */
    class SettingsListAdapter extends ArrayList<SettingItem> implements ListAdapter {

        private static final long serialVersionUID = -7665809270377816732L;
        /**
         * Maps a row name to a string resource for display. A name that is not mapped is shown as
         * it is.
         */
        private final HashMap<String, Integer> SETTINGS_NAMES_MAP = new HashMap<String, Integer>() {{
            put("Sound", R.string.camera_sound);
        }};

        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        public SettingsListAdapter() {
        }

        public SettingItem getItemByName(String name) {
            // Linear scan that returns the first row with that name, or null if no row has it.
            int length = this.size();
            for (int i = 0; i < length; i++) {
                SettingItem item = this.get(i);
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return this.size();
        }

        @Override
        public SettingItem getItem(int position) {
            return this.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which hasStableIds below declares as unstable.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = getItem(position);
            // A recycled row view is reused. The checkbox is tagged with the item name, which
            // onItemClick uses in findViewWithTag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.camera_settings_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.txtSettingsName);
            String itemName = item.name;
            if (SETTINGS_NAMES_MAP.containsKey(item.name)) {
                int intValue = SETTINGS_NAMES_MAP.get(item.name);
                itemName = getString(intValue);
            }
            name.setText(itemName);
            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkboxSettings);
            checkbox.setTag(item.name);
            if (item.visible) {
                checkbox.setChecked(item.checked);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so there is a single view type.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return this.size() == 0;
        }
    }
}
