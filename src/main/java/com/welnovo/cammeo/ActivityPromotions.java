package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Voucher entry for the ride being ordered. The voucher goes into newServiceHolder and the screen
 * returns RESULT_OK; the map then prices the ride again, and the server judges the voucher there.
 */
public class ActivityPromotions extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private EditText etVoucher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        etVoucher = findViewById(R.id.etVoucher);
        // Starts with the voucher already applied, so reopening the screen shows it.
        etVoucher.setText(globalApplicationClass.newServiceHolder.voucher);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        findViewById(R.id.btnApplyVoucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so surrounding spaces are not sent. Leaving with the back button keeps
                // the previous voucher and returns no RESULT_OK.
                globalApplicationClass.newServiceHolder.voucher = etVoucher.getText().toString().trim();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
