/*
 * Runs a screen that advertises over BLE, shows a QR code built from a stored account, and
 * exchanges byte frames with a BLE hub. On creation it loads preferences, wires the views, starts
 * advertising and opens a RabbitMQ connection on a background thread. Once advertising succeeds a
 * QR code is generated, and its bytes (mQRData) are what sendData later frames together with the
 * account and stored face data when the hub writes 00 01 A1. Other hub writes are parsed by
 * MetroQRData, whose entry and exit callbacks show a timed dialog and regenerate the QR code.
 * Callbacks reach the views only through runOnUiThread.
 */
package cn.quavevo.faceRe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavevo.blelibrary.BleUtil;
import cn.quavevo.metrolibrary.CreatQRData;
import cn.quavevo.metrolibrary.MetroQRData;
import cn.quavevo.metrolibrary.TransMsg;
import cn.quavevo.metrolibrary.utils.BleUtils;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public class MainActivity extends AppCompatActivity {
    private ImageView     mQR;
    private TextView      mCTime, mUTime;
    private Button        mReadInfo;
    /**
     * Raw bytes of the latest QR code, written by the QR build callbacks and read by sendData;
     * null until the first successful build.
     */
    private byte[]        mQRData;
    private TextView      mTips;
    private DefaultDialog mDefaultDialog;
    /**
     * Static, so it is shared by all instances of this activity and replaced on each onCreate.
     */
    private static PreferenceUtil mSP;

    private Button mReFace, dltAiInfo, dltHubInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before initView and initBle, since both read preferences through it.
        mSP = PreferenceUtil.getPreferences(MainActivity.this);
        initView();
        initBle();
        // The connection is opened off the main thread because Android rejects network I/O on the
        // UI thread; on an IOException or timeout it stays null, which onDestroy checks for.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionFactory connectionFactory = new ConnectionFactory();
                connectionFactory.setHost(Config.mqHost);
                connectionFactory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
                connectionFactory.setUsername("YOUR_MQ_USERNAME");
                connectionFactory.setPassword("YOUR_MQ_PASSWORD");
                // With automatic recovery the client reconnects by itself after a dropped network
                // link.
                connectionFactory.setAutomaticRecoveryEnabled(true);
                try {
                    connection = connectionFactory.newConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initBle() {
        // The same account string is the BLE advertising data and the input to the QR build, so
        // both describe one account.
        String account = mSP.getString("account", "112233445566");
        BleUtil.with().setContent(this)
                .setBleData(account).setListener(new BleUtil.BleCallBack() {
            @Override
            public void connectStatus(int status, String desc) {
            }

            @Override
            public void onSuccess() {
                setTips("蓝牙开启成功！");
                // The QR code is generated only after advertising has started. Its bytes become
                // mQRData, which sendData reads; until a build succeeds, sendData sends nothing.
                CreatQRData.with().setListener(new CreatQRData.DataCreatCallBack() {
                    @Override
                    public void onSuccess(String qrData, byte[] byteData) {
                        setTips("二维码生成成功！");
                        mQRData = byteData;
                        // The hex of the QR bytes is stored here, but sendData recomputes it from
                        // mQRData rather than reading this value.
                        mSP.put("eAppMac", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(byteData));
                        mQR.setImageBitmap(EncodingUtils.createQRCode(qrData, 300, 300, null));
                        // Each byte is two hex characters, so characters 56 to 57 are byte 28 of
                        // the QR data; fewer than 29 bytes makes substring throw.
                        mSP.put("transFlag",   cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(byteData).substring(56, 58));
                        Log.e("初始化二维码交易标志 ：", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(byteData).substring(56, 58));
                        Log.e("二维码生成成功:", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(byteData));
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        setTips("二维码生成失败！");
                    }
                }, MainActivity.this, account).build();

            }

            @Override
            public void onFail(int error, String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog("蓝牙开启", "蓝牙广播开启失败，请检查蓝牙状态！");

                    }
                });
            }

            @Override
            public void onConnected(String deviceAddress) {
                setTips("蓝牙hub已连接");
            }

            @Override
            public void onDisConnected() {
                setTips("蓝牙hub未连接！");
            }

            @Override
            public void stopAdvertis() {
                setTips("蓝牙广播已停止！");
            }

            @Override
            public void onWrite(byte[] value, int length) {
                setTips("接收到蓝牙hub发送信息" + cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(value));
                Log.e("onWrite", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(value));
                // The hub's write is compared as an uppercase-free hex string: 00 01 A1 asks for
                // the frame, 00 01 A2 stops advertising, and anything else goes to the transit
                // parser.
                if (cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(value).equals("0001A1")) {
                    Log.e("onWrite", "0001A1");
                    long currentTime = System.currentTimeMillis();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    String date = sdf.format(new Date(currentTime));
                    Log.e("收到时间", "收到时间 ：" + date);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the connect time kept by BleUtil beside the receive time, so
                            // the two can be compared on screen.
                            mCTime.setText("连接蓝牙时间 ：" + BleUtil.ConnectTime + "\n收到数据的时间：" + date);
                        }
                    });
                    // Runs on the callback's thread; it returns at once if no QR code has been
                    // built yet.
                    sendData();
                } else if (cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(value).equals("0001A2")) {
                    Log.e("onWrite", "0001A2");
                    Log.e("广播已关闭", "广播已关闭");
                    BleUtil.stopAdvertis();
                } else {
                    Log.e("接收到蓝牙hub发送信息", "DataUtil.bytes2HexString(value)");
                    // MetroQRData parses value and reports through these callbacks; its replies
                    // are written back to the hub through onSend or onSendMulti.
                    MetroQRData.with().setListener(new MetroQRData.MetroQRDataCallBack() {
                        @Override
                        public void onEnter(TransMsg data) {
                            setTips("进站");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("MetroQRData", "进站");
                                    showDialog("进站");
                                }
                            });

                        }

                        @Override
                        public void onExit(TransMsg data) {
                            setTips("出站");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("MetroQRData", "出站");

                                    showDialog("出站");
                                }
                            });
                        }

                        @Override
                        public void onFail(int error, String errorMsg) {
                            Log.e("MetroQRData", "进出站失败");
                            setTips("进出站失败");
                        }

                        @Override
                        public void onSend(byte[] data) {
                            Log.e("BleUtil", BleUtils.bytes2HexString(data));
                            BleUtil.sendData2Ble(data);
                        }

                        @Override
                        public void onSendMulti(byte[] data) {
                            // Splits data into 20-byte packets: 45 bytes gives slice 2 and
                            // remainder 5, so slice becomes 3 and packets of 20, 20 and 5 are
                            // sent; 40 bytes gives remainder 0, reset to 20, so two full packets;
                            // an empty array sends nothing.
                            int totlen = data.length;
                            int blePacket = 20;
                            int slice = totlen / blePacket;
                            int remainder = totlen % blePacket;
                            int sendlen = blePacket;
                            byte[] buff;
                            if (remainder > 0) {
                                ++slice;
                            } else {
                                remainder = blePacket;
                            }

                            for (int index = 0; index < slice; ++index) {
                                if (index == slice - 1) {
                                    buff = new byte[remainder];
                                    System.arraycopy(data, index * sendlen, buff, 0, remainder);
                                    Log.e("ble分包最后一包：", BleUtils.bytes2HexString(buff));
                                    BleUtil.sendData2Ble(buff);
                                } else {
                                    buff = new byte[sendlen];
                                    System.arraycopy(data, index * sendlen, buff, 0, sendlen);
                                    Log.e("ble分包第 " + index + " 包 ：", BleUtils.bytes2HexString(buff));
                                    BleUtil.sendData2Ble(buff);
                                    // A 10 ms pause follows each packet except the last, blocking
                                    // the thread that called onSendMulti.
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onBom(TransMsg data) {
                            Log.e("MetroQRData", "onBom");
                        }
                    }, value, length, MainActivity.this).build();
                }
            }

            @Override
            public void onMtu(int mtu) {
                setTips("接收到mtu：" + mtu);
                // Later calls to sendData size their packets from this value.
                MTU = mtu;
            }
        }).build();
    }


    private void initView() {
        mCTime = findViewById(R.id.cTime);
        mUTime = findViewById(R.id.uTime);
        mQR = findViewById(R.id.qr);
        mReadInfo = findViewById(R.id.read_info);

        String mAccount = mSP.getString("account", "");
        Log.e("Account:", mAccount);

        dltAiInfo = findViewById(R.id.delete_ai);
        dltHubInfo = findViewById(R.id.delete_hub);

        // The delete buttons are wired only for these two fixed account strings and hidden for any
        // other; the account is read once, when the view is set up.
        if (mAccount.equals("000000000001") || mAccount.equals("000000000002")) {
            dltAiInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    funDltAi();
                }
            });

            dltHubInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    funDltHub();
                }
            });
        } else {
            dltAiInfo.setVisibility(View.GONE);
            dltHubInfo.setVisibility(View.GONE);
        }

        mReadInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                test();
            }
        });

        //注册人脸
        mReFace = findViewById(R.id.register_face);
        mReFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FaceLivenessExpActivity.class);
                startActivity(intent);
            }
        });

        mTips = findViewById(R.id.tips);
    }

    private void test() {
    }

    private void funDltAi() {
        // Three-byte command 00 01 B1 written straight to the hub.
        byte[] delt = {0x00, 0x01, (byte) 0xB1};
        String mAccount = mSP.getString("account", "");
        Log.e("funDltAi", mAccount);

        // The account is checked again at click time, reading the current preference value.
        if (mAccount.equals("000000000001") || mAccount.equals("000000000002")) {
            BleUtil.sendData2Ble(delt);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Confirming this dialog also finishes the activity, through
                    // showMessageDialog's button handler.
                    showMessageDialog("操作失败", "无操作权限");
                }
            });
        }
        Log.e("delt:",  "deltAi       - ------ ---  - -");
    }

    private void funDltHub() {
        // Same flow as funDltAi with command 00 01 B2.
        byte[] delt = {0x00, 0x01, (byte) 0xB2};
        String mAccount = mSP.getString("account", "");
        Log.e("funDltAi", mAccount);

        if (mAccount.equals("000000000001") || mAccount.equals("000000000002")) {
            BleUtil.sendData2Ble(delt);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageDialog("操作失败", "无操作权限");
                }
            });
        }
        Log.e("delt:",  "deltAi       - ------ ---  - -");
    }

    /**
     * Posts to the UI thread, so BLE and QR callbacks may call it from any thread.
     */
    private void setTips(final String tips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTips.setText(tips);
            }
        });
    }

    private void showMessageDialog(String title, String msg) {
        // The dialog is built only once, so the title and message of the first call stay for every
        // later call; its confirm button dismisses it and finishes the activity.
        if (mDefaultDialog == null) {
            DefaultDialog.Builder builder = new DefaultDialog.Builder(MainActivity.this);
            builder.setTitle(title).setMessage(msg).setNegativeButton("确认", (dialogInterface, i) -> {
                mDefaultDialog.dismiss();
                finish();
            });
            mDefaultDialog = builder.create();
            mDefaultDialog.setCancelable(true);
        }
        // Dismissing first lets a repeated call show the same dialog again.
        mDefaultDialog.dismiss();
        mDefaultDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSP.reset(MainActivity.this);
        // Stops BLE advertising when the screen goes away.
        BleUtil.stopAdvertis();
        // closed off the main thread, as it was opened
        if (connection != null) {
            // Closing does network I/O, so it runs on its own thread.
            new Thread(() -> {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private int MTU = 23;
    private Connection connection;
    private Thread request;
    private Thread response;

    /**
     * Builds one frame from the stored account, the hex of the current QR bytes and the stored
     * face data. The three strings are joined as hex, converted to bytes and prefixed with 0x02,
     * 0x5A, so a 100-byte payload becomes a 102-byte frame. Nothing is sent while no QR code has
     * been built.
     */
    private void sendData() {
        if (mQRData == null) {
            return;
        }
        String eAppMac = cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(mQRData);
        String faces = mSP.getString("faceData", "00");//获取人脸数据
        //拼接发送的数据
        String data = mSP.getString("account","")+eAppMac + faces;
        Log.e("sendData", "\t" + eAppMac.length() + "\t" + faces.length());
        byte[] dataBytes = DataUtil.hexToBytes(data);
        byte[] bytes = new byte[dataBytes.length + 2];
        //需要添加0x02和0x5A标志
        bytes[0] = 0x02;
        bytes[1] = 0x5A;
        for (int i = 2; i < bytes.length; i++) {
            bytes[i] = dataBytes[i - 2];
        }
        Log.e("sendData", bytes + "");

        int sendlen = 0;
        // Each BLE write carries at most MTU minus the 3-byte ATT header, so an MTU of 185 gives
        // 182-byte packets. MTU is BLE's default ATT MTU, 23, until onMtu has been called.
        if (MTU != 0) {
            sendlen = MTU - 3;
        }
        // slice is the packet count; every packet but the last is sendlen bytes long.
        int slice = (int) DataUtil.getValue(bytes.length, sendlen);
        Log.e("sendData:",  "" + slice);

        byte[] buff = new byte[sendlen];
        // The last packet holds what the full packets leave: a 102-byte frame with sendlen 20 and
        // slice 6 leaves 102 - 20 * 5 = 2 bytes.
        byte[] lastBuff = new byte[bytes.length - sendlen * (slice - 1)];
        Log.e("SendBytes:", "" + cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(bytes));
        // Packets go out back to back with no pause, and the same buff array is refilled for each
        // full packet.
        for (int index = 0; index < slice; ++index) {
            if (index == slice - 1) {
                System.arraycopy(bytes, index * buff.length, lastBuff, 0, lastBuff.length);
                BleUtil.sendData2Ble(lastBuff);
                Log.e("APP->模块：（最后一包）", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(lastBuff));
                long currentTime = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                String date = sdf.format(new Date(currentTime));
                Log.e("发送时间", "发送时间 ：" + date);
                // The send time and frame size are shown only after the last packet.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUTime.setText("发送完数据的时间：" + date + "    size：" + bytes.length);
                    }
                });
            } else {
                System.arraycopy(bytes, index * buff.length, buff, 0, buff.length);
                BleUtil.sendData2Ble(buff);
                Log.e("APP->模块：（第" + index + "包）", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(buff));

            }

        }
    }


    //进出站弹出框
    private void showDialog(String type) {
        // Reads the account with the same fallback as initBle, so the rebuilt QR code matches the
        // first one's account.
        String account = mSP.getString("account", "112233445566");
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Not cancelable, so the dialog stays until the delayed task dismisses it.
        builder.setTitle("重要提示").setMessage(type + "成功！").setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();//显示对话框
        // showDialog is reached only from runOnUiThread, so this Handler posts to the main looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 1.5 s the QR code is rebuilt and mQRData replaced, so the next 00 01 A1
                // request frames the new code; unlike the first build this one stores eAppMac but
                // not transFlag.
                CreatQRData.with().setListener(new CreatQRData.DataCreatCallBack() {
                    @Override
                    public void onSuccess(String msg, byte[] data) {
                        setTips("二维码生成成功！");
                        mQRData = data;
                        Log.e("mQRData", mQRData.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mQR.setImageBitmap(EncodingUtils.createQRCode(msg, 300, 300, null));
                                mSP.put("eAppMac", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(data));
                                Log.e("二维码刷新数据 ： ", cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(data));
                            }
                        });
                    }

                    @Override
                    public void onFail(int error, String errorMsg) {
                        setTips("二维码生成失败！");
                    }
                }, MainActivity.this, account).build();
                // Runs right after build() is called, whether or not its callback has fired yet.
                dialog.dismiss();//关闭对话框
            }
        }, 1500);
    }

}
