package cn.quavevo.faceRe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavevo.blelibrary.BleMockServerCallBack;
import cn.quavevo.metrolibrary.db.CurrentDBManger;
import cn.quavevo.metrolibrary.db.CurrentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;

import com.rabbitmq.client.Connection;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** The main screen with Robolectric as the phone's Bluetooth stack; the test does the stack's and the hub's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGattServer.class)
public class MainActivityTest {
    private static final String FACE = "0123456789ABCDEF".repeat(50);
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("metro", 0);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice hub = adapter.getRemoteDevice("00:11:22:33:44:55");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecordingGattServer server;
    private BluetoothGattServerCallback stack;
    private String conProKey = "0123456789ABCDEFFEDCBA9876543210";

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores what login leaves, opens the main screen and adds its GATT service as the stack does. */
    private void start(String account) {
        prefs.edit().putString("account", account).putString("userId", account).putString("phoneNum", "13800000000")
                .putString("metroConProKey", conProKey).putString("metroBankMac", "B1B2B3B4")
                .putString("metroFactor", "5F5E100012345FFF").putString("metroToken", "11223344556677889900")
                .putString("metroUserAuth", "A1A2A3A4").putString("faceData", FACE).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        server = RecordingGattServer.last;
        stack = server.getGattServerCallback();
        stack.onServiceAdded(0, server.service);
        idle();
    }

    private String tips() {
        idle();
        return ((TextView) activity.findViewById(R.id.tips)).getText().toString();
    }

    private void connect(int mtu) {
        server.notifyConnection(hub);
        if (mtu > 0) {
            stack.onMtuChanged(hub, mtu);
        }
        server.notified.clear();
    }

    private void write(byte[] value) {
        server.notifyOnCharacteristicWriteRequest(hub, 1,
                server.service.getCharacteristic(BleMockServerCallBack.WRITE_UUID), false, true, 0, value);
    }

    private byte[] notifiedBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        server.notified.forEach(all::writeBytes);
        return all.toByteArray();
    }

    private byte[] qr() {
        return hex(prefs.getString("eAppMac", ""));
    }

    @Test
    public void advertisesTheAccountShowsTheQrAndFollowsTheHub() {
        start("000000000001");
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertArrayEquals(hex("000000000001"), advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(59));
        assertEquals(168, prefs.getString("eAppMac", "").length());
        assertEquals(prefs.getString("eAppMac", "").substring(56, 58), prefs.getString("transFlag", ""));
        assertNotNull(((ImageView) activity.findViewById(R.id.qr)).getDrawable());
        assertEquals("二维码生成成功！", tips());

        server.notifyConnection(hub);
        assertEquals("蓝牙hub已连接", tips());
        stack.onMtuChanged(hub, 185);
        assertEquals("接收到mtu：185", tips());
        server.notifyDisconnection(hub);
        assertEquals("蓝牙hub未连接！", tips());
    }

    @Test
    public void commandA1SendsAccountQrAndFaceInMtuSizedPackets() {
        start("000000000001");
        connect(185);
        write(hex("0001A1"));

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(hex("025A000000000001"));
        frame.writeBytes(qr());
        frame.writeBytes(hex(FACE));
        assertArrayEquals(frame.toByteArray(), notifiedBytes());
        assertEquals(3, server.notified.size());
        assertEquals(182, server.notified.get(1).length);
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.uTime)).getText().toString().contains("size：" + frame.size()));
    }

    @Test
    public void commandA1BeforeAnMtuExchangeUsesTheDefaultMtu() {
        start("000000000001");
        connect(0);
        write(hex("0001A1"));
        assertEquals(20, server.notified.get(0).length);
        assertEquals(2 + 6 + 84 + 400, notifiedBytes().length);
    }

    @Test
    public void commandA1BeforeAQrCodeSendsNothing() {
        conProKey = "0";
        start("000000000001");
        assertEquals("二维码生成失败！", tips());
        connect(185);
        write(hex("0001A1"));
        assertTrue(server.notified.isEmpty());
    }

    @Test
    public void commandA2StopsAdvertisingAndTheServer() {
        start("000000000001");
        connect(185);
        write(hex("0001A2"));
        assertTrue(server.isClosed());
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("蓝牙广播已停止！", tips());
        activity.findViewById(R.id.delete_ai).performClick();
        assertTrue(server.notified.isEmpty());
    }

    private static byte[] tripRecord(String type) {
        return hex("003A31" + type + "0000000100000002" + "5F5E1000" + "05" + "11223344" + "5F5E1001" + "55667788"
                + "5F5E1002" + "0064" + "000003E8" + "0002" + "CAFEBABE" + "0007" + "000000000000000000" + "DEADBEEF");
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tripRecordsAreAckedShownSavedAndRebuildTheQr() {
        start("000000000001");
        connect(185);
        String firstQr = prefs.getString("eAppMac", "");
        byte[] enter = tripRecord("01");
        write(Arrays.copyOfRange(enter, 0, 20));
        assertEquals(0, server.notified.size());
        write(Arrays.copyOfRange(enter, 20, enter.length));

        byte[] ack = server.notified.get(0);
        assertArrayEquals(hex("000532"), Arrays.copyOf(ack, 3));
        long time = ((ack[3] & 0xffL) << 24) | ((ack[4] & 0xff) << 16) | ((ack[5] & 0xff) << 8) | (ack[6] & 0xff);
        assertTrue(Math.abs(new CurrentHelper(activity).getDBGmtNow() - time) < 5);
        idle();
        assertEquals("进站成功！", dialogMessage());
        assertEquals("11223344", new CurrentDBManger(activity).getLastTrans("000000000001").getStrEntsite());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String rebuilt = prefs.getString("eAppMac", "");
        assertNotEquals(firstQr, rebuilt);
        assertEquals("05" + "11223344" + "5F5E1001" + "55667788" + "5F5E1002", rebuilt.substring(56, 90));

        write(tripRecord("02"));
        idle();
        assertEquals("出站成功！", dialogMessage());
    }

    @Test
    public void bomRecordsAreSavedUnknownTypesFailAndAnOverlongRecordStillCounts() {
        start("000000000001");
        connect(185);
        write(tripRecord("03"));
        assertNotEquals("进出站失败", tips());
        assertEquals("11223344", new CurrentDBManger(activity).getLastTrans("000000000001").getStrEntsite());
        write(tripRecord("04"));
        assertEquals("进出站失败", tips());

        write(Arrays.copyOf(tripRecord("01"), 61));
        idle();
        assertEquals("进站成功！", dialogMessage());
        write(tripRecord("02"));
        idle();
        assertEquals("出站成功！", dialogMessage());
    }

    @Test
    public void handshakeIsAckedWithUserAuthAndBankMacThenQrInfoFollows() {
        start("000000000001");
        connect(185);
        String qr = prefs.getString("eAppMac", "");
        write(hex("000133"));

        assertArrayEquals(hex("000934A1A2A3A4B1B2B3B4"), server.notified.get(0));
        assertEquals(4, server.notified.size());
        assertEquals(20, server.notified.get(1).length);
        byte[] info = Arrays.copyOfRange(notifiedBytes(), 11, 71);
        assertArrayEquals(hex("003A36" + qr.substring(34, 50) + qr.substring(56, 66)), Arrays.copyOf(info, 16));
    }

    @Test
    public void adminDeleteSendsItsCommandsOnlyForAdminAccounts() {
        start("000000000001");
        connect(185);
        activity.findViewById(R.id.delete_ai).performClick();
        activity.findViewById(R.id.delete_hub).performClick();
        assertArrayEquals(hex("0001B1"), server.notified.get(0));
        assertArrayEquals(hex("0001B2"), server.notified.get(1));
        activity.findViewById(R.id.register_face).performClick();
        assertEquals(FaceLivenessExpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        start("000000000003");
        assertEquals(View.GONE, activity.findViewById(R.id.delete_ai).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_hub).getVisibility());
    }

    @Test
    public void leavingTheScreenClearsTheStoredValuesAndClosesTheBrokerConnection() throws Exception {
        start("000000000001");
        Field field = MainActivity.class.getDeclaredField("connection");
        field.setAccessible(true);
        Wait.until("the main screen's broker connection", () -> connection(field) != null);
        Connection connection = connection(field);
        controller.pause().stop().destroy();
        assertTrue(prefs.getAll().isEmpty());
        Wait.until("the connection closed", () -> !connection.isOpen());
    }

    private Connection connection(Field field) {
        try {
            return (Connection) field.get(activity);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
