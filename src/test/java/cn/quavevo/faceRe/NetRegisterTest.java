package cn.quavevo.faceRe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.quavevo.stubs.RegistrationServer;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/** Net mode: register checks, then face upload to the registration server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetRegisterTest {
    private static final String IMAGE = Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}, Base64.NO_WRAP);
    private RegistrationServer server;

    @Before
    public void startServer() throws Exception {
        server = new RegistrationServer(URI.create(Config.registerUrl).getPort(), Collections.singleton("888888"));
        Config.MODEL_TYPE = 1;
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerChecksNameAndEmployeeNoThenOpensLiveness() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.pwd_layout).getVisibility());
        type(activity, R.id.phone_num, "13800000001");
        type(activity, R.id.code, "888888");
        activity.findViewById(R.id.register).performClick();
        assertEquals("请输入用户姓名！", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.user_name, "张三");
        activity.findViewById(R.id.register).performClick();
        assertEquals("请输入员工编号！", ShadowToast.getTextOfLatestToast());

        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.et_No).getVisibility());
        activity.findViewById(R.id.register).performClick();
        assertEquals(FaceLivenessExpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Config.uType);
        assertEquals("张三", Config.uName);
        assertEquals("13800000001", Config.uTel);
        assertEquals("888888", Config.invitedCode);
    }

    private String upload(String name, String phone, String code) throws InterruptedException {
        Config.uType = 0;
        Config.uName = name;
        Config.uTel = phone;
        Config.userID = "E" + phone.substring(7);
        Config.invitedCode = code;
        FaceDetectExpActivity activity = Robolectric.setupActivity(FaceDetectExpActivity.class);
        HashMap<String, String> crop = new HashMap<>();
        crop.put("bestImage0", IMAGE);
        int shown = ShadowToast.shownToastCount();
        activity.onDetectCompletion(FaceStatusEnum.OK, "", crop);
        Wait.until("the server's answer", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void faceUploadSendsTheBodyAndShowsTheServersAnswer() throws Exception {
        assertEquals("注册成功", upload("张三", "13800000002", "888888"));
        JsonObject sent = server.users.get(0);
        Calendar now = Calendar.getInstance(Locale.CHINA);
        String expire = String.format(Locale.US, "%d%02d%02d000000",
                now.get(Calendar.YEAR) + 1, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertEquals("{\"type\":0,\"name\":\"张三\",\"phone\":\"13800000002\",\"employeeNo\":\"E0002\",\"exprTime\":\""
                + expire + "\",\"image\":\"" + IMAGE + "\",\"imageType\":\"BASE64\",\"invitationCode\":\"888888\"}",
                sent.toString());

        assertEquals("手机号码已被注册！", upload("李四", "13800000002", "888888"));
        assertEquals("邀请码无效！", upload("王五", "13800000003", "123456"));
    }
}
