package com.renlenex.camera2.activity;

import android.view.View;

import com.palabs.camera.R;

final class ShareActivity$1 implements View.OnClickListener  {
    private ShareActivity activity;

    ShareActivity$1(ShareActivity activity){
        this.activity = activity;
    }

    /**
     * Edit button: returns to the caller with RESULT_CANCELED and the same slide-back transition
     * as a back press.
     */
    public final void onClick(final View view) {
        this.activity.setResult(0);
        this.activity.finish();
        this.activity.overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
    }
}
