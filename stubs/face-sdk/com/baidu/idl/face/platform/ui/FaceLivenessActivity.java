/*
 * Stand-in for the face SDK's liveness screen (the real SDK is not served): a plain screen.
 * The camera pipeline is the device's part: a run calls onLivenessCompletion with a crop map itself.
 */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    protected boolean mIsCompletion;

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
        mIsCompletion = status == FaceStatusEnum.OK;
    }
}
