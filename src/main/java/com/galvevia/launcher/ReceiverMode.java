package com.galvevia.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the receiver_mode layout, whose single back button finishes this activity and so returns
 * to the one below it; clicks from other views are ignored.
 */
public class ReceiverMode extends Activity implements View.OnClickListener {
    private Button BackBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receiver_mode);

        BackBtn = (Button) findViewById(R.id.backToLauncher);
        BackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backToLauncher:
                finish();
                break;

            default:
                break;
        }

    }

}
