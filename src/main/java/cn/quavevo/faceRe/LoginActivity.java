/*
 * Login screen that checks a phone number and password, sends a login request over RabbitMQ and
 * waits for the server's reply on a queue named after the phone number. onCreate opens one shared
 * AMQP connection on a background thread, and login refuses to run until that connection exists.
 * Each login starts two threads, a publisher and a consumer, and each opens its own channel. When
 * the reply status is "ok", the consumer stores the returned codes and account data in preferences
 * and opens MainActivity. onDestroy closes the connection.
 */
package cn.quavevo.faceRe;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavevo.faceRe.bean.LoginRequest;
import cn.quavevo.faceRe.bean.LoginResponse;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeoutException;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mPhoneNum, mPwd;
    private Button mLogin;
    private TextView mGo2Register;
    /**
     * Written by the thread started in onCreate and read by the login threads. It stays null if
     * connecting failed or has not finished yet, which login() treats as a server error.
     */
    private Connection connection;
    /**
     * Static, but reassigned in every onCreate. It is written from the RabbitMQ consumer thread in
     * handleDelivery.
     */
    private static PreferenceUtil mSP;
    /**
     * Each login click creates new threads and overwrites these references.
     */
    private Thread request, response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mSP = PreferenceUtil.getPreferences(LoginActivity.this);

        initView();

        // Request code 99 matches the code used to ask again in onRequestPermissionsResult.
        requestPermissions(99, Manifest.permission.CAMERA);

        // Android forbids network I/O on the main thread, so the connection is opened here. A
        // login tapped before this finishes sees a null connection.
        new Thread(new Runnable() {

            private ConnectionFactory factory;

            @Override
            public void run() {
                factory = new ConnectionFactory();
                factory.setHost(Config.mqHost);
                factory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
                factory.setUsername("YOUR_RABBITMQ_USERNAME");
                factory.setPassword("YOUR_RABBITMQ_PASSWORD");
                // Lets the client reconnect after a network drop without this code rebuilding the
                // connection.
                factory.setAutomaticRecoveryEnabled(true);
                try {
                    // On either exception the connection stays null, and login() shows the
                    // connection-failure toast.
                    connection = factory.newConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void initView() {
        mPhoneNum = findViewById(R.id.phoneNum);
        mPwd = findViewById(R.id.pwd);
        mLogin = findViewById(R.id.login);
        mLogin.setOnClickListener(this);
        mGo2Register = findViewById(R.id.go2register);
        mGo2Register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go2register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login:
                login();
                break;
        }
    }

    private void login() {
        final String phoneNum = mPhoneNum.getText().toString().trim();
        final String pwd = mPwd.getText().toString().trim();
        // Only the length is checked after trimming, not the digits. "12345678901" passes, while a
        // 10-character entry shows the phone-number toast.
        if (phoneNum != null && phoneNum.length() == 11) {
            // The password needs at least 6 characters after trimming. "abc12" is rejected and
            // "abc123" passes.
            if (pwd != null && pwd.length() >= 6) {
                if (connection == null) {
                    Toast.makeText(this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show();
                } else {
                    // The two threads run without any ordering between them. Both declare and bind
                    // the reply queue, so whichever runs first creates it.
                    loginRequest(phoneNum, pwd);
                    loginResponse(phoneNum);
                }
            } else {
                Toast.makeText(this, "请输入正确的密码！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
        }
    }

    private void loginRequest(final String phoneNum, final String pwd) {
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = connection.createChannel();
                    channel.queueDeclare("FaceCloud", true, false, false, null);
                    // AMQP fails a bind to an exchange that does not exist with a channel error.
                    // That error surfaces here as an IOException and reaches the catch below.
                    channel.queueBind("FaceCloud", "FaceCloud.direct", "FaceCloud");
                    // the reply queue is bound before the request goes out, so the reply waits for its consumer
                    channel.queueDeclare("MobleApp." + phoneNum, false, false, false, null);
                    // Declaring the same exchange again with the same arguments is a no-op. This
                    // repeats the declaration in loginResponse so either thread may go first.
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + phoneNum, "MobleApp.direct", "MobleApp." + phoneNum);
                    LoginRequest.RequestBean loginRequestBean = new LoginRequest.RequestBean(phoneNum, pwd);
                    LoginRequest loginRequest = new LoginRequest(1, 1, 111, "12345", "login", loginRequestBean);
                    channel.basicPublish("FaceCloud.direct", "FaceCloud", null, new Gson().toJson(loginRequest).getBytes());
                    // Closing the channel does not remove the queues, exchange or bindings
                    // declared on the broker.
                    channel.close();
                } catch (IOException | TimeoutException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show());
                }
            }
        });
        request.start();
    }

    private void loginResponse(final String phoneNum) {
        response = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = connection.createChannel();
                    channel.queueDeclare("MobleApp." + phoneNum, false, false, false, null);
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + phoneNum, "MobleApp.direct", "MobleApp." + phoneNum);

                    // handleDelivery runs on the client library's consumer thread, not the UI
                    // thread.
                    DefaultConsumer consumer = new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                            String message = null;
                            try {
                                message = new String(body, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncodingException", e.getMessage());
                                e.printStackTrace();
                            }
                            // the message carries tokens and keys, so its content is not logged
                            Log.e("=====", "login-received");
                            // The consumer is cancelled after the first delivery, so a single
                            // reply is handled. A later login click registers a fresh consumer on
                            // a new channel.
                            getChannel().basicCancel(consumerTag);

                            Gson gson = new Gson();
                            final LoginResponse loginResponse = gson.fromJson(message, LoginResponse.class);

                            // Any status other than "ok" leaves the screen as it is, with no
                            // message shown.
                            if (loginResponse.getResponse().getStatus().equals("ok")) {
                                LoginResponse.ResponseBean.QrcodeBean qrcode = loginResponse.getResponse().getQrcode();
                                mSP.put("metroConProKey", qrcode.getConProKey());
                                mSP.put("metroBankMac", qrcode.getBankMac());
                                mSP.put("metroFactor", qrcode.getFactor());
                                mSP.put("metroToken", qrcode.getToken());
                                mSP.put("metroUserAuth", qrcode.getUserAuth());
                                // Both "userId" and "account" receive the same account value from
                                // the response.
                                mSP.put("userId", loginResponse.getResponse().getAccount());
                                mSP.put("phoneNum", phoneNum);
                                mSP.put("faceData", loginResponse.getResponse().getFace());
                                mSP.put("account", loginResponse.getResponse().getAccount());
                                //验证开始时间
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                // Records when the login reply arrived, so MainActivity receives a
                                // start time for its check.
                                intent.putExtra("faceTime", System.currentTimeMillis());
                                startActivity(intent);
                                // Removes the login screen from the back stack, so Back from
                                // MainActivity does not return here.
                                finish();
                            }
                        }

                    };
                    // With autoAck set to true, the broker treats each message as acknowledged as
                    // soon as it is delivered, and no basicAck call is needed.
                    channel.basicConsume("MobleApp." + phoneNum, true, consumer);
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show());
                }
            }
        });

        response.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closed off the main thread, as it was opened
        if (connection != null) {
            // close() waits on the network, so it cannot run on the main thread.
            new Thread(() -> {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * 申请单个权限（Android 6.0 及以上且尚未授予时）
     */
    public void requestPermissions(int requestCode, String permission) {

        // A null or empty permission name returns without asking for anything.
        if (permission == null || permission.length() <= 0) {
            return;
        }

        try {
            // Below API 23, permissions are granted at install time, so nothing is requested at
            // runtime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                    // The returned boolean is not used here; the request below is made either way.
                    shouldShowRequestPermissionRationale(permission);
                    requestPermissions(new String[]{permission}, requestCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The flag becomes true if any entry was granted. For the single camera permission this
        // activity requests, that means the camera was granted. Empty arrays, as in a cancelled
        // request, leave it false.
        boolean isAllGranted = false;

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                isAllGranted = true;
            }
        }
        // after "don't ask again" the system denies at once, so asking again would loop
        if (!isAllGranted && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // Asks again with the same request code 99 while the rationale check still returns
            // true.
            requestPermissions(99, Manifest.permission.CAMERA);
        }
    }

}
