/*
 * Registers a new user from a form whose required fields and result depend on Config.MODEL_TYPE.
 * When it is not 1, register() validates phone, invitation code and password, then starts two
 * background threads on the shared ExampleApplication.connection: one publishes a JSON request to
 * the "FaceCloud" queue, and the other listens on a per-phone reply queue. An "ok" reply saves the
 * phone number and returned account in preferences and shows a dialog that leads to
 * FaceLivenessExpActivity. When MODEL_TYPE is 1, nothing is sent; the inputs are copied into
 * static Config fields and FaceLivenessExpActivity is opened directly.
 */
package cn.quavevo.faceRe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.quavevo.faceRe.bean.RegisterReponse;
import cn.quavevo.faceRe.bean.RegisterRequest;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class RegisterActivity extends AppCompatActivity {

    private EditText mPhoneNum, mCode, mPwd, mRePwd, user_name;
    /**
     * Static so the consumer callback can write to it; it is set in onCreate before any click can
     * reach register().
     */
    private static PreferenceUtil mSP;
    private Button mRegister;
    private DefaultDialog mDefaultDialog;
    Calendar calendar = Calendar.getInstance(Locale.CHINA);
    private EditText mEmployeeNo;
    private LinearLayout net_layout, pwd_layout;
    private Spinner spinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mSP = PreferenceUtil.getPreferences(this);
        initView();
    }

    private void initView() {
        mPhoneNum = findViewById(R.id.phone_num);
        mCode = findViewById(R.id.code);
        mPwd = findViewById(R.id.pwd);
        mRePwd = findViewById(R.id.re_pwd);
        mRegister = findViewById(R.id.register);
        spinner = findViewById(R.id.spinner2);
        mEmployeeNo = findViewById(R.id.et_No);
        net_layout = findViewById(R.id.layout_net);
        pwd_layout = findViewById(R.id.pwd_layout);
        user_name = findViewById(R.id.user_name);
        // The hidden layout matches the branch taken in register(): mode 1 needs no password, and
        // the other modes need no name or employee number.
        if (Config.MODEL_TYPE != 1) {
            net_layout.setVisibility(View.GONE);
        } else {
            pwd_layout.setVisibility(View.GONE);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected index is stored globally; register() requires an employee number
                // only while it is 0.
                Config.uType = position;
                if (position == 0) {
                    mEmployeeNo.setVisibility(View.VISIBLE);
                } else {
                    mEmployeeNo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();

            }
        });
    }

    private void showMessageDialog(String title, String message) {
        // The dialog is built once, so the title and message from the first call are reused by
        // every later call.
        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(this);
            builder.setTitle(title).setMessage(message).
                    setNegativeButton("确认", (dialog, which) -> {
                                // Confirming opens the face activity and finishes this one, so
                                // Back does not return to the registration form.
                                mDefaultDialog.dismiss();
                                startActivity(new Intent(RegisterActivity.this, FaceLivenessExpActivity.class));
                                finish();
                            }
                    );
            mDefaultDialog = builder.create();
            mDefaultDialog.setCancelable(true);
        }
        // Dismissing first means repeated calls re-show the single instance instead of stacking
        // dialogs.
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }

    private void register() {
        // Inputs are trimmed, so surrounding spaces do not count toward the length checks below.
        String phoneNum = mPhoneNum.getText().toString().trim();
        String code = mCode.getText().toString().trim();
        String pwd = mPwd.getText().toString().trim();
        String rePwd = mRePwd.getText().toString().trim();
        // Only the length is checked: any 11 characters pass, for example "13800000000", while 10
        // or 12 characters show a toast.
        if (phoneNum == null || phoneNum.length() != 11) {
            Toast.makeText(this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
        } else {
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入邀请码！", Toast.LENGTH_SHORT).show();
            } else {
                if (Config.MODEL_TYPE != 1) {
                    // The length is counted after trimming, so " abc12 " becomes "abc12" (5
                    // characters) and is rejected, while "abc123" passes.
                    if (pwd != null && pwd.length() >= 6) {
                        if (!pwd.equals(rePwd)) {
                            Toast.makeText(this, "两次密码输入错误！", Toast.LENGTH_SHORT).show();
                        } else if (ExampleApplication.connection == null) {
                            Toast.makeText(this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show();
                        } else {
                            // Both calls return at once and their threads run in any order. Each
                            // declares the reply queue and its binding with identical arguments,
                            // which RabbitMQ treats as a repeat, so whichever runs first creates
                            // them.
                            registerRequest(phoneNum, pwd, code);
                            registerResponse(phoneNum);
                        }

                    } else {
                        Toast.makeText(this, "请输入正确的密码，密码长度不能小于6！", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The name is compared without trimming, so a name made only of spaces passes.
                    if (!user_name.getText().toString().equals("")) {
                        if (mEmployeeNo.getText().toString().equals("") && Config.uType == 0) {
                            Toast.makeText(this, "请输入员工编号！", Toast.LENGTH_SHORT).show();

                        } else {
                            Config.uName = user_name.getText().toString();
                            Config.invitedCode = code;
                            Config.uTel = phoneNum;
                            // The employee number is copied even when empty, which happens for any
                            // uType other than 0.
                            Config.userID = mEmployeeNo.getText().toString();
                            // Unlike the dialog path, this activity is not finished, so Back
                            // returns to the form.
                            startActivity(new Intent(RegisterActivity.this, FaceLivenessExpActivity.class));
                        }

                    } else {
                        Toast.makeText(this, "请输入用户姓名！", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    private void registerResponse(final String phoneNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = ExampleApplication.connection.createChannel();
                    // The queue name, binding key and consume target are all "MobleApp." plus the
                    // phone, for example "MobleApp.13800000000". This must stay the same as in
                    // registerRequest.
                    channel.queueDeclare("MobleApp." + phoneNum, false, false, false, null);
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + phoneNum, "MobleApp.direct", "MobleApp." + phoneNum);
                    // handleDelivery runs on the client library's consumer threads, not on this
                    // thread, which ends once basicConsume returns. The channel is left open
                    // because the consumer needs it.
                    DefaultConsumer consumer = new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                            String str = null;
                            try {
                                str = new String(body, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncodingException", e.getMessage());
                                e.printStackTrace();
                            }
                            Log.e("=====", " register-received:" + str);
                            // Cancelling after the first delivery means only one reply is
                            // processed per registration attempt.
                            getChannel().basicCancel(consumerTag);
                            RegisterReponse registerReponse = new Gson().fromJson(str, RegisterReponse.class);
                            // Only a status of "ok" has any effect; any other status saves nothing
                            // and shows nothing.
                            if (registerReponse.getResponse().getStatus().equals("ok")) {
                                mSP.put("phoneNum", phoneNum);
                                mSP.put("account", registerReponse.getResponse().getAccount());


                                // Dialogs must be shown on the UI thread, so the callback posts to
                                // it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessageDialog("人脸注册", "立刻进行人脸注册成功");
                                    }
                                });
                            }
                        }
                    };
                    // With autoAck set to true, the broker treats the reply as acknowledged as
                    // soon as it is delivered, before it is parsed.
                    channel.basicConsume("MobleApp." + phoneNum, true, consumer);

                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(RegisterActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    private void registerRequest(final String phoneNum, final String pwd, final String invitationcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Channel channel = ExampleApplication.connection.createChannel();
                    // The request queue is declared durable, whereas the per-phone reply queue is
                    // declared non-durable.
                    channel.queueDeclare("FaceCloud", true, false, false, null);
                    channel.queueBind("FaceCloud", "FaceCloud.direct", "FaceCloud");
                    // the reply queue is bound before the request goes out, so the reply waits for its consumer
                    channel.queueDeclare("MobleApp." + phoneNum, false, false, false, null);
                    channel.exchangeDeclare("MobleApp.direct", BuiltinExchangeType.DIRECT);
                    channel.queueBind("MobleApp." + phoneNum, "MobleApp.direct", "MobleApp." + phoneNum);
                    // The request carries the phone, password and invitation code from the
                    // validated form, plus the literal values shown here.
                    RegisterRequest.RequestBean request = new RegisterRequest.RequestBean("test", phoneNum, pwd, invitationcode);
                    RegisterRequest registerRequest = new RegisterRequest(1, 1, 111, "12345", "registerfirst", request);
                    String json = new Gson().toJson(registerRequest);
                    // The message is published with routing key "FaceCloud" and no properties.
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    channel.basicPublish("FaceCloud.direct", "FaceCloud", null, json.getBytes());
                    // The channel is closed after one publish; close() is what can raise the
                    // TimeoutException caught below.
                    channel.close();
                } catch (IOException | TimeoutException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(RegisterActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }
}
