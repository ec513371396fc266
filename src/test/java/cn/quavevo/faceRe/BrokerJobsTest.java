/*
 * Robolectric tests that drive the register, liveness, face collection and login screens against a
 * running broker and a FaceCloudServer. Before each test, a FaceCloudServer is started that
 * accepts the invitation code "888888", and the test waits for the app's broker connection.
 * Screens are filled through their view ids and clicks are simulated. Results are checked through
 * toasts, the latest dialog, started intents and the "metro" preferences. Steps that depend on
 * broker replies wait with Wait.until instead of asserting at once, and phone numbers come from
 * unique so each test uses a fresh number.
 */
package cn.quavevo.faceRe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.EditText;

import cn.quavevo.metrolibrary.utils.PreferenceUtil;
import cn.quavevo.stubs.FaceCloudServer;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.rabbitmq.client.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;

/** Register (local), liveness, face collection and login against the broker and the FaceCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrokerJobsTest {
    private FaceCloudServer faceCloud;
    /**
     * Uses the same file name as PreferenceUtil, so the test reads exactly what the screens
     * stored.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("metro", 0);

    @Before
    public void startFaceCloud() throws Exception {
        // The singleton set is the accepted invitation code; register types the same "888888".
        faceCloud = new FaceCloudServer(Config.mqHost, "YOUR_MQ_USERNAME", "YOUR_MQ_PASSWORD",
                Collections.singleton("888888"));
        Config.MODEL_TYPE = 0;
        // Registration checks this static connection, so no test may click before it exists.
        Wait.until("the app's broker connection", () -> ExampleApplication.connection != null);
    }

    @After
    public void stopFaceCloud() throws Exception {
        // Closed after every test, so the next test starts its own server.
        faceCloud.close();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the negative button of the newest dialog and idles the main looper so work the
     * listener posted runs; returns the next started intent, or null if the click started nothing.
     */
    private static Intent clickDialogButton(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String unique(String prefix) {
        // Appends five zero-padded digits: a nanoTime ending in 00042 turns "138000" into
        // "13800000042", eleven digits.
        return prefix + String.format("%05d", System.nanoTime() % 100000);
    }

    /** Fills the register screen; returns the activity after its click. */
    private RegisterActivity register(String phone, String pwd, String rePwd) {
        // The invitation code is always "888888", the one FaceCloudServer accepts.
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        type(activity, R.id.phone_num, phone);
        type(activity, R.id.code, "888888");
        type(activity, R.id.pwd, pwd);
        type(activity, R.id.re_pwd, rePwd);
        activity.findViewById(R.id.register).performClick();
        return activity;
    }

    @Test
    public void registerChecksInputAndStoresTheAccount() throws Exception {
        // Each invalid input shows its own toast: a 7-digit phone, a 3-character password, and
        // mismatched passwords.
        register("1380000", "123456", "123456");
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
        register("13800000000", "123", "123");
        assertEquals("请输入正确的密码，密码长度不能小于6！", ShadowToast.getTextOfLatestToast());
        register("13800000000", "123456", "654321");
        assertEquals("两次密码输入错误！", ShadowToast.getTextOfLatestToast());
        // Only the phone is typed; with the code and both passwords empty, the invitation toast is
        // expected, so the code check must run before the password checks.
        RegisterActivity noCode = Robolectric.setupActivity(RegisterActivity.class);
        type(noCode, R.id.phone_num, "13800000000");
        noCode.findViewById(R.id.register).performClick();
        assertEquals("请输入邀请码！", ShadowToast.getTextOfLatestToast());
        Connection broker = ExampleApplication.connection;
        // Nulls the app's shared connection for this one click and restores it before asserting,
        // so later steps and tests still have the broker.
        ExampleApplication.connection = null;
        register("13800000000", "123456", "123456");
        ExampleApplication.connection = broker;
        assertEquals("服务器连接失败，请重试！", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts may have opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        String phone = unique("138000");
        RegisterActivity activity = register(phone, "123456", "123456");
        // The dialog appears only after the broker reply, and by then the phone and account must
        // already be stored.
        Wait.until("the register dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(phone, prefs.getString("phoneNum", ""));
        assertEquals("000000000001", prefs.getString("account", ""));
        assertEquals(FaceLivenessExpActivity.class.getName(),
                clickDialogButton(activity).getComponent().getClassName());
    }

    @Test
    public void aReplyWaitsInItsQueueUntilTheConsumerComes() throws Exception {
        String phone = unique("136000");
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        Method request = RegisterActivity.class.getDeclaredMethod("registerRequest", String.class, String.class, String.class);
        Method response = RegisterActivity.class.getDeclaredMethod("registerResponse", String.class);
        request.setAccessible(true);
        response.setAccessible(true);
        // Calls the private request method, sleeps so FaceCloud replies before anything consumes,
        // then starts consuming; the dialog proves the reply waited in its queue.
        request.invoke(activity, phone, "123456", "888888");
        Thread.sleep(1000); // FaceCloud answers before the app consumes
        response.invoke(activity, phone);
        Wait.until("the register reply", () -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void livenessOpensFaceCollectionOrReportsTimeout() {
        FaceLivenessExpActivity ok = Robolectric.setupActivity(FaceLivenessExpActivity.class);
        // A successful liveness result shows a dialog whose button opens face collection.
        ok.onLivenessCompletion(FaceStatusEnum.OK, "", new HashMap<>());
        assertEquals(FaceDetectExpActivity.class.getName(), clickDialogButton(ok).getComponent().getClassName());

        FaceLivenessExpActivity late = Robolectric.setupActivity(FaceLivenessExpActivity.class);
        late.onLivenessCompletion(FaceStatusEnum.Error_LivenessTimeout, "", new HashMap<>());
        // A timeout shows "采集超时"; its button starts nothing and finishes the screen.
        assertEquals("采集超时", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(clickDialogButton(late));
        assertTrue(late.isFinishing());
    }

    @Test
    public void faceCollectionPublishesTheFaceThenOpensLogin() throws Exception {
        String phone = unique("139000");
        // Registers first, so an account exists for the face upload and the later login.
        register(phone, "123456", "123456");
        Wait.until("the register reply", () -> !prefs.getString("account", "").isEmpty());
        // Clears the register dialog, so the next wait passes only on the face dialog.
        ShadowDialog.reset();

        FaceDetectExpActivity activity = Robolectric.setupActivity(FaceDetectExpActivity.class);
        HashMap<String, String> crop = new HashMap<>();
        // Base64 of the bytes 01 02 FE; their hex form "0102FE" is what the final assertion
        // expects under faceData.
        crop.put("bestImage0", Base64.encodeToString(new byte[]{1, 2, (byte) 0xFE}, Base64.NO_WRAP));
        activity.onDetectCompletion(FaceStatusEnum.OK, "", crop);
        Wait.until("the face dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(LoginActivity.class.getName(), clickDialogButton(activity).getComponent().getClassName());

        LoginActivity login = login(phone, "123456");
        Wait.until("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("0102FE", prefs.getString("faceData", ""));
    }

    private LoginActivity login(String phone, String pwd) throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The screen requests a permission as soon as it opens; this consumes that intent so later
        // checks see only new ones.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Field connection = LoginActivity.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // Login uses the screen's own private connection, so typing waits until that field is set.
        Wait.until("the login screen's broker connection", () -> {
            try {
                return connection.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        type(activity, R.id.phoneNum, phone);
        type(activity, R.id.pwd, pwd);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginChecksInputAndPasswordThenOpensTheMainScreen() throws Exception {
        String phone = unique("137000");
        register(phone, "123456", "123456");
        Wait.until("the register reply", () -> !prefs.getString("account", "").isEmpty());
        // Clears what registration stored, so the values checked after login must come from the
        // login reply.
        PreferenceUtil.reset(RuntimeEnvironment.getApplication());

        // A 7-digit phone and a 5-character password are rejected with toasts.
        login("1370000", "123456");
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
        login(phone, "12345");
        assertEquals("请输入正确的密码！", ShadowToast.getTextOfLatestToast());

        LoginActivity wrong = login(phone, "654321");
        // Waits long enough for a reply to the wrong password; nothing may start and the screen
        // must stay open.
        Thread.sleep(1500);
        Wait.until("nothing", () -> true);
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(wrong.isFinishing());

        LoginActivity right = login(phone, "123456");
        Wait.until("the main screen", () -> shadowOf(right).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(right).getNextStartedActivity().getComponent().getClassName());
        assertEquals("000000000001", prefs.getString("account", ""));
        assertEquals(phone, prefs.getString("phoneNum", ""));
        // Expected lengths of the stored qrcode strings: 32, 16 and 8 characters.
        assertEquals(32, prefs.getString("metroConProKey", "").length());
        assertEquals(16, prefs.getString("metroFactor", "").length());
        assertEquals(8, prefs.getString("metroUserAuth", "").length());

        String host = Config.mqHost;
        // Names under .invalid never resolve, so the new screen's connection fails; the host is
        // restored right after the click so later tests reach the broker.
        Config.mqHost = "broker.invalid";
        LoginActivity unreachable = Robolectric.setupActivity(LoginActivity.class);
        type(unreachable, R.id.phoneNum, phone);
        type(unreachable, R.id.pwd, "123456");
        unreachable.findViewById(R.id.login).performClick();
        Config.mqHost = host;
        assertEquals("服务器连接失败，请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAsksForTheCameraAgainUnlessDeniedForGood() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Consumes the permission request made when the screen opened.
        shadowOf(activity).getNextStartedActivity();
        String camera = Manifest.permission.CAMERA;
        // Mimics the result Android delivers when the camera request is denied.
        Intent denied = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{camera})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // With a rationale allowed, the denial makes the screen ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 99, Activity.RESULT_OK, denied);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Without a rationale, the denial counts as final and no new request starts.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 99, Activity.RESULT_OK, denied);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
