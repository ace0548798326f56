/*
 * Only shows its layout over BaseVpnActivity's setup and adds no handlers or state of its own.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;

import com.mellevex.tibeiv.R;

public class LanguageActivity extends BaseVpnActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_gxszwh);
    }

}
