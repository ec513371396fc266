/*
 * Shows the app version and lets the user pick one of two flows. The first button sets
 * Config.MODEL_TYPE to 0 and opens LoginActivity; the second sets it to 1 and opens
 * RegisterActivity. FaceDetectExpActivity later reads that value to decide how a captured face is
 * sent.
 */
package cn.quavevo.faceRe;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ChooseActivity extends AppCompatActivity {

    private Button bleBtn, netBtn;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        bleBtn = findViewById(R.id.ble_btn);
        netBtn = findViewById(R.id.net_btn);
        version = findViewById(R.id.version);
        // If the package lookup fails, the stack trace is logged and the label keeps whatever text
        // it already had.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("ver:" + pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Config.MODEL_TYPE = 0;
                startActivity(new Intent(ChooseActivity.this,LoginActivity.class));
                // Finishing here means pressing back on the next screen does not return to this
                // chooser.
                finish();
            }
        });

        netBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.MODEL_TYPE = 1;
                startActivity(new Intent(ChooseActivity.this,RegisterActivity.class));
                finish();
            }
        });
    }
}
