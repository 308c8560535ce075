/*
 * Shows a title bar headed 个人中心 with a back button.
 */
package com.dravivex.mamaweibao.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;

public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_center);
        findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        // The activity listens to this button only, so onClick needs no view id check.
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.header_title);
        tvTitle.setText("个人中心");
    }

    /**
     * The back button closes this screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
