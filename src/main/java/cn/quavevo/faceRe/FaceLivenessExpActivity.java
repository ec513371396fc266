/*
 * Runs the liveness check and reacts to its outcome. Success shows a dialog whose confirm button
 * opens FaceDetectExpActivity, while any of three timeout statuses shows a dialog that only closes
 * the screen. It also holds broker helpers: publish sends an image to the FaceCloud queue with a
 * fixed account, and response listens on the per-phone reply queue and logs ok replies. Each
 * dialog is built once and reused.
 */
package cn.quavevo.faceRe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.quavevo.faceRe.bean.FaceRegister;
import cn.quavevo.faceRe.bean.FaceResponse;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class FaceLivenessExpActivity extends FaceLivenessActivity {


    /**
     * Static and replaced on each onCreate; it is only used to read the stored phone number.
     */
    private static PreferenceUtil mSP;

    private DefaultDialog mDefaultDialog;
    private DefaultDialog mTimeOutDialog;
    private String mPhoneNum;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSP = PreferenceUtil.getPreferences(this);
        // Falls back to "0" when no phone number is stored, which names the reply queue
        // MobleApp.0.
        mPhoneNum = mSP.getString("phoneNum", "0");

    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
        super.onLivenessCompletion(status, message, base64ImageCropMap);
        // mIsCompletion comes from the base class and must also be set, so a status of OK alone is
        // not enough.
        if (status == FaceStatusEnum.OK && mIsCompletion) {

            // Only the number of cropped images is logged; the images themselves are not sent from
            // here.
            Log.e("活体检测:","size："+base64ImageCropMap.size());

           showMessageDialog("活体检测", "活体检测成功,立即进行人脸采集");

        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout) {
            // All three timeout statuses share one dialog; other failure statuses show nothing
            // here.
            showTimeOutDialog("活体检测", "采集超时");
        }
    }

    /**
     * Built on the first call and reused, so later titles and messages are ignored. Confirming
     * moves on to face collection and finishes this screen, so back does not return to the
     * liveness check.
     */
    private void showMessageDialog(String title, String message) {

        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("确认",
                            (dialog, which) -> {
                                mDefaultDialog.dismiss();
                                startActivity(new Intent(FaceLivenessExpActivity.this,FaceDetectExpActivity.class));
                                finish();
                            });
            mDefaultDialog = builder.create();
            mDefaultDialog.setCancelable(true);
        }
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }

    /**
     * Uses the same build-once pattern as the success dialog, but confirming only finishes the
     * activity.
     */
    private void showTimeOutDialog(String title, String message) {

        if (mTimeOutDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("确认",
                            (dialog, which) -> {
                                mTimeOutDialog.dismiss();
                                finish();
                            });
            mTimeOutDialog = builder.create();
            mTimeOutDialog.setCancelable(true);
        }
        mTimeOutDialog.dismiss();
        mTimeOutDialog.show();
    }

    /**
     * Publishes on a new thread using the shared connection, which must be non-null. Unlike the
     * detection activity, it sends the fixed account "500001", declares no reply queue and leaves
     * the channel open.
     */
    private void publish(String data){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = ExampleApplication.connection.createChannel();
                    channel.queueDeclare("FaceCloud",true,false,false,null);
                    // FaceCloud.direct must already exist on the broker, since it is not declared
                    // here.
                    channel.queueBind("FaceCloud", "FaceCloud.direct", "FaceCloud");

                    FaceRegister.RequestBean requestBean = new FaceRegister.RequestBean(
                            "500001",data);
                    FaceRegister faceRegister = new FaceRegister(1,1,111,"12345","registersecond",requestBean);
                    String json = new Gson().toJson(faceRegister);
                    Log.e("======",json);
                    channel.basicPublish("FaceCloud.direct","FaceCloud", null, json.getBytes());

                } catch (IOException e) {
                    // Failures are only logged; no message reaches the user.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Consumes the reply queue with auto-ack on a new thread. The consumer is never cancelled, so
     * it keeps handling every later message until the channel or connection closes.
     */
    private void response(String phoneNum){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = ExampleApplication.connection.createChannel();
                    channel.queueDeclare("MobleApp." + phoneNum,false,false,false,null);
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + phoneNum, "MobleApp.direct", "MobleApp." + phoneNum);

                    DefaultConsumer consumer = new DefaultConsumer(channel) {

                        @Override
                        public void handleDelivery(String consumerTag,
                                                   Envelope envelope,
                                                   AMQP.BasicProperties properties,
                                                   byte[] body) throws IOException {

                            String message = null;
                            try {
                                message = new String(body, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncodingException",e.getMessage());
                                e.printStackTrace();
                            }
                            Log.e("=====", "face-received:" + message);
                            FaceResponse faceResponse = new Gson().fromJson(message,FaceResponse.class);
                            // An ok status is only logged; other statuses are ignored.
                            if(faceResponse.getResponse().getStatus().equals("ok")){



                                Log.e("======","成功！");


                            }

                        }

                    };


                    channel.basicConsume("MobleApp." + phoneNum, true,consumer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
