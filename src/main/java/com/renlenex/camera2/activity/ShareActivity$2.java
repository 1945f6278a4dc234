package com.renlenex.camera2.activity;

import android.content.Intent;
import android.view.View;

final class ShareActivity$2 implements View.OnClickListener {


    private ShareActivity activity;

    ShareActivity$2(ShareActivity activity){
        this.activity = activity;
    }


    /**
     * Done button: finishes with RESULT_CANCELED, then starts a new CameraActivity instead of
     * returning.
     */
    public final void onClick(final View view) {
        this.activity.setResult(0);
        this.activity.finish();
        Intent intent = new Intent(this.activity, CameraActivity.class);
        this.activity.startActivity(intent);
    }
}
