/*
 * Runs face detection and, once a face is captured, sends it to the server in one of two ways
 * chosen by Config.MODEL_TYPE. For type 1 it builds a RegisterBody from the user fields in Config
 * and posts it with Retrofit, shows a toast for the returned error code, and closes. Otherwise it
 * uses the shared RabbitMQ connection from ExampleApplication: publish sends the image to the
 * FaceCloud queue, while response listens on a per-phone reply queue and, on an ok status, shows a
 * dialog leading to LoginActivity. Broker work runs on new threads that post UI changes back with
 * runOnUiThread.
 */
package cn.quavevo.faceRe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.quavevo.faceRe.api.APi;
import cn.quavevo.faceRe.bean.FaceRegister;
import cn.quavevo.faceRe.bean.FaceResponse;
import cn.quavevo.faceRe.bean.RegisterBody;
import cn.quavevo.faceRe.bean.RegisterResponseBody;
import cn.quavevo.faceRe.utils.RetrofitUtils;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;
import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaceDetectExpActivity extends FaceDetectActivity {


    /**
     * Static, so each new instance replaces it; it supplies the phone number for the reply queue
     * and the account sent with the image.
     */
    private static PreferenceUtil mSP;

    private DefaultDialog mDefaultDialog;
    private String mPhoneNum;
    private Gson gson;
    /**
     * Captured when the activity is created, so the expiry below is counted from that moment
     * rather than from when detection finishes.
     */
    Calendar calendar = Calendar.getInstance(Locale.CHINA);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSP = PreferenceUtil.getPreferences(this);
        gson = new Gson();
        // Defaults to "0" when no number is stored, so the reply queue is then named MobleApp.0.
        mPhoneNum = mSP.getString("phoneNum", "0");

        Log.i("TAG","year--"+calendar.get(Calendar.YEAR)+"month--"+(calendar.get(Calendar.MONTH)+1)+"day--"+calendar.get(Calendar.DAY_OF_MONTH));

    }

    @Override
    public void onDetectCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {

        super.onDetectCompletion(status, message, base64ImageCropMap);
        // Only a successful, completed detection sends anything; other statuses do nothing here
        // beyond the base call.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            Log.e("onDetectCompletion", "onDetectCompletion is ok");
            // Type 1 goes through the HTTP register call. Any other type takes the broker path,
            // which first checks that the background connect in ExampleApplication produced a
            // connection.
            if(Config.MODEL_TYPE == 1){

                int type = Config.uType;
                String name = Config.uName;
                String tel = Config.uTel;
                // Only employees (uType 0) send their userID; visitors send an empty string.
                String Id = Config.uType ==0 ? Config.userID : "";
                // 有效期为一年后的今天，格式 yyyyMMddHHmmss
                String year = (calendar.get(Calendar.YEAR)+1)+"";
                // Calendar.MONTH counts from 0, hence the +1. %02d pads, so month index 2 becomes
                // "03" and day 5 becomes "05", keeping the whole string at fourteen digits.
                String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH)+1);
                String day = String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
                String exprTime = year+month+day+"000000";
                String image = DataUtil.getBase64String(base64ImageCropMap);
                String invCode = Config.invitedCode;

                RegisterBody.DataBean dataBean = new RegisterBody.DataBean(type,name,tel,Id,exprTime,image,"BASE64",invCode);
                RegisterBody body = new RegisterBody(5100,dataBean,"20201023152700","123456");

                Log.i("TAG","邀请码:----"+Config.invitedCode);


                register(body);



            }else if(ExampleApplication.connection == null){
                Toast.makeText(this, "服务器连接失败，请重试！", Toast.LENGTH_LONG).show();
            }else{
                // publish and response each start their own thread, so their order is not fixed.
                // Both declare and bind the same reply queue with the same arguments, so whichever
                // runs first sets it up and the other's declaration is harmless.
                publish(DataUtil.saveImage(base64ImageCropMap));
                response(mPhoneNum);
            }

        }

    }

    /**
     * 注册
     *
     * */
    private void register(RegisterBody requestBody) {

        APi api = RetrofitUtils.setCertificates(this).create(APi.class);
        long ct = System.currentTimeMillis();

        // enqueue runs the request asynchronously. On Android, Retrofit delivers callbacks on the
        // main thread, which is why the toasts below need no runOnUiThread.
        api.register(requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            Log.i("TAG","请求结果+"+response.message());
                            // A missing body, as on a non-2xx response, makes this throw; the
                            // catch below turns that into the server-data-error toast.
                            String responseBody = response.body().string();
                            Log.i("TAG","----------------****---------------responseBody"+responseBody);
                            RegisterResponseBody body = gson.fromJson(responseBody,RegisterResponseBody.class);
                            if(body!=null){
                                // A body without a data object also throws here and ends in the
                                // same catch.
                                int errCode = body.getData().getErrCode();
                                Log.i("TAG","注册结果------"+errCode);
                                 // Codes 0 to 8 each map to their own message, and anything else
                                 // to an unknown-error toast; every branch then finishes the
                                 // activity.
                                 switch (errCode){
                                     case 0:
                                         Toast.makeText(FaceDetectExpActivity.this, "注册成功", Toast.LENGTH_LONG).show();

                                         break;
                                     case 1:
                                         Toast.makeText(FaceDetectExpActivity.this, "用户已经注册 请直接过闸吧！", Toast.LENGTH_LONG).show();


                                         break;
                                     case 2:
                                         Toast.makeText(FaceDetectExpActivity.this, "照片质量不佳 换个角度试试吧！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 3:
                                         Toast.makeText(FaceDetectExpActivity.this, "系统错误 请重试！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 4:
                                         Toast.makeText(FaceDetectExpActivity.this, "手机号码格式不规范！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 5:
                                         Toast.makeText(FaceDetectExpActivity.this, "手机号码已被注册！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 6:
                                         Toast.makeText(FaceDetectExpActivity.this, "用户工号已被注册！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 7:
                                         Toast.makeText(FaceDetectExpActivity.this, "服务器错误！", Toast.LENGTH_LONG).show();

                                         break;
                                     case 8:
                                         Toast.makeText(FaceDetectExpActivity.this, "邀请码无效！", Toast.LENGTH_LONG).show();


                                         break;
                                     default:
                                         Toast.makeText(FaceDetectExpActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
                                         break;
                                 }
                                finish();

                            }else{
                                Toast.makeText(FaceDetectExpActivity.this, "服务器数据错误！", Toast.LENGTH_LONG).show();
                                finish();
                            }


                     } catch (Exception e) {
                            Toast.makeText(FaceDetectExpActivity.this, "服务器数据错误！", Toast.LENGTH_LONG).show();
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failures are only logged, and the activity closes without a
                        // toast.
                        Log.i("TAG","请求失败================"+t.toString());
                        finish();
                    }
                });

    }

    /**
     * The dialog is built once and reused, so the title and message from the first call remain for
     * later calls. Dismissing before show re-shows the same window. Confirming opens LoginActivity
     * and closes this screen.
     */
    private void showMessageDialog(String title, String message) {

        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("确认",
                            (dialog, which) -> {
                                mDefaultDialog.dismiss();
                                startActivity(new Intent(FaceDetectExpActivity.this,LoginActivity.class));
                                finish();
                            });
            mDefaultDialog = builder.create();
            mDefaultDialog.setCancelable(true);
        }
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }

    /**
     * Broker calls block on network I/O, so this runs on a new thread. It uses the shared
     * connection and relies on onDetectCompletion having checked it is not null.
     */
    private void publish(String data){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = ExampleApplication.connection.createChannel();
                    // Redeclaring an existing queue with different flags fails, so durable,
                    // non-exclusive and non-auto-delete must match any existing FaceCloud
                    // declaration.
                    channel.queueDeclare("FaceCloud",true,false,false,null);
                    // FaceCloud.direct is not declared here, so it must already exist on the
                    // broker; otherwise the bind fails and the catch shows the connection-failure
                    // toast.
                    channel.queueBind("FaceCloud", "FaceCloud.direct", "FaceCloud");
                    // the reply queue is bound before the request goes out, so the reply waits for its consumer
                    channel.queueDeclare("MobleApp." + mPhoneNum,false,false,false,null);
                    // Declares a non-durable direct exchange, which must agree with any existing
                    // MobleApp.direct.
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + mPhoneNum, "MobleApp.direct", "MobleApp." + mPhoneNum);

                    FaceRegister.RequestBean requestBean = new FaceRegister.RequestBean(
                        mSP.getString("account",""),data);
                    FaceRegister faceRegister = new FaceRegister(1,1,111,"12345","registersecond",requestBean);
                    String json = new Gson().toJson(faceRegister);
                    Log.e("======",json);
                    // getBytes uses the platform charset, which on Android is UTF-8, the same
                    // charset response uses to decode replies.
                    channel.basicPublish("FaceCloud.direct","FaceCloud", null, json.getBytes());
                    // Only this publishing channel is closed; the connection stays open for the
                    // reply consumer.
                    channel.close();

                } catch (IOException | TimeoutException e) {
                    e.printStackTrace();
                    // The toast is posted to the UI thread because this catch runs on the worker
                    // thread.
                    runOnUiThread(() -> Toast.makeText(FaceDetectExpActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_LONG).show());
                }
            }
        }).start();

    }

    /**
     * Subscribes to the per-phone reply queue on a new thread. The client then calls
     * handleDelivery on its own consumer thread, so UI work is posted with runOnUiThread.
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
                                Log.e("======",message);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncodingException",e.getMessage());
                                e.printStackTrace();
                            }
                                Log.e("=====", "face-received:" + message);
                                // Cancelling the consumer after the first delivery means only one
                                // reply is handled per capture.
                                getChannel().basicCancel(consumerTag);
                                FaceResponse faceResponse = new Gson().fromJson(message,FaceResponse.class);
                                // Only an exact, case-sensitive "ok" shows the success dialog; any
                                // other status leaves the screen unchanged.
                                if(faceResponse.getResponse().getStatus().equals("ok")){
                                    Log.e("======","成功！");
                                    runOnUiThread(() -> showMessageDialog("人脸采集", "人脸采集成功,立即登录体验"));


                                }

                        }

                    };


                    // With autoAck set to true, the broker drops each message as soon as it is
                    // delivered, so a reply is not redelivered if handling fails.
                    channel.basicConsume("MobleApp." + phoneNum, true,consumer);
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(FaceDetectExpActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }
}
