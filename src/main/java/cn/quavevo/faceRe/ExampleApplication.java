/*
 * Sets up process-wide services when the application starts. It opens a RabbitMQ connection on a
 * background thread, fills the liveness action list, then initialises the face SDK and pushes a
 * tuned FaceConfig into it. The connection and the liveness list live in static fields that the
 * detection and liveness activities read later.
 */
package cn.quavevo.faceRe;

import android.app.Application;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ExampleApplication extends Application {

    // 实现所需的LivenessTypeEnum的list
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
    // 随机检查
    public static boolean isLivenessRandom = false;

    private static ExampleApplication app = null;

    private static ConnectionFactory factory;
    public static Connection connection;


    /**
     * Returns null until onCreate has finished, because app is assigned as its last step.
     */
    public static ExampleApplication getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMQ();

        // The list must be filled before initFace, since setFaceConfig hands this same list to the
        // SDK.
        setLivenessType();
        initFace();

        app = this;
    }

    /**
     * 设置活体动作，通过设置list LivenessTypeEunm.Eye, LivenessTypeEunm.Mouth,
     * LivenessTypeEunm.Pitch, LivenessTypeEunm.Yaw，
     * 用户自行组合
     */
    private void setLivenessType() {
        // Clearing first keeps Eye as the only action even if this runs more than once.
        livenessList.clear();
        livenessList.add(LivenessTypeEnum.Eye);
    }

    private void initFace() {
        FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName);
        setFaceConfig();
    }

    private void setFaceConfig() {
        // The config is read from the SDK, changed in place and set back at the end, so any
        // setting not touched here keeps the SDK default.
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        // SDK初始化已经设置完默认参数（推荐参数），您也根据实际需求进行数值调整

        // 传入LivenessTypeEnum的list
        config.setLivenessTypeList(livenessList);

        // 开启随机活体检测
        config.setLivenessRandom(isLivenessRandom);

        // 模糊度范围 (0-1) 推荐小于0.7
        config.setBlurnessValue(0.5f);
        // 光照阈值 推荐大于40
        config.setBrightnessValue(40);
        // 裁剪人脸大小
        config.setCropFaceValue(400);
        // 人脸yaw,pitch,row角度，范围（-45，45），推荐-15-15
        config.setHeadPitchValue(10);
        config.setHeadRollValue(10);
        config.setHeadYawValue(10);
        // 最小检测人脸（在图片人脸能够被检测到最小值）80-200， 越小越耗性能，推荐240
        config.setMinFaceSize(200);
        // 非人脸阈值 （0-1）
        config.setNotFaceValue(0.6f);
        // 人脸遮挡范围 （0-1） 推荐小于0.5
        config.setOcclusionValue(0.5f);
        // 是否进行质量检测
        config.setCheckFaceQuality(true);
        // 人脸检测使用线程数
        config.setFaceDecodeNumberOfThreads(2);

        // 可根据实际需求进行属性配置（如活体检测关闭声音、界面等），
        config.setSound(true);

        // 设置FaceConfig
        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    /**
     * Both factory and connection are assigned on the new thread, so neither can be assumed set
     * when this method returns. Callers must check connection for null, as FaceDetectExpActivity
     * does.
     */
    public static ConnectionFactory initMQ(){


        new Thread(new Runnable() {
            @Override
            public void run() {
                factory = new ConnectionFactory();
                factory.setHost(Config.mqHost);
                factory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
                factory.setUsername("YOUR_MQ_USERNAME");
                factory.setPassword("YOUR_MQ_PASSWORD");
                // With automatic recovery, the client reconnects and restores channels after a
                // network failure instead of leaving the connection dead.
                factory.setAutomaticRecoveryEnabled(true);

                try {
                    // On IOException or TimeoutException the stack trace is only logged, and
                    // connection stays null.
                    connection =  factory.newConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }


            }
        }).start();

        return factory;

    }
}
