package cn.quavevo.faceRe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {

    private Intent click(int buttonId) {
        ChooseActivity activity = Robolectric.setupActivity(ChooseActivity.class);
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsVersionAndOpensTheChosenMode() {
        ChooseActivity activity = Robolectric.setupActivity(ChooseActivity.class);
        assertEquals("ver:1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        Intent ble = click(R.id.ble_btn);
        assertEquals(0, Config.MODEL_TYPE);
        assertEquals(LoginActivity.class.getName(), ble.getComponent().getClassName());

        Intent net = click(R.id.net_btn);
        assertEquals(1, Config.MODEL_TYPE);
        assertEquals(RegisterActivity.class.getName(), net.getComponent().getClassName());
    }
}
