/*
 * Runs on launch: it posts an "init" request and copies seven values from the response payload
 * into the stored AppConfig. It then opens HomeActivity and finishes. A network error never
 * reaches HomeActivity; it shows either an exit dialog or an OK dialog instead.
 */
package com.mellevex.tibeiv.main;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.dialog.ExitDialog;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.model.ApiResponse;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetworkHelper;

import org.json.JSONObject;

public class SplashActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_idttwtr);
        loadData();
    }

    /**
     * The response can arrive after this activity is destroyed; the guard keeps a dead splash from
     * starting HomeActivity. finish() drops the splash from the back stack.
     */
    private void toMain() {
        if (destroyed) {
            return;
        }
        Intent intent = new Intent(context, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadData() {
        try {
            JSONObject http = new JSONObject();
            http.put("act", "init");
            NetworkHelper.postRequest(this, "https://vpn-service.example/api.php", http, res -> {
                try {
                    AppConfig config = ConfigStore.getConfig();
                    ApiResponse response = new ApiResponse().parseJson(res);
                    // Only a parsed response with status 0 updates the config. Any other result
                    // keeps the stored values, and the app still proceeds to HomeActivity.
                    if (response != null && response.getStatusCode() == 0) {
                        JSONObject payload = new JSONObject(response.getPayload());
                        // Keys are built from IConstant.initKeyFormat with indexes 1 to 7. optInt
                        // and optLong return 0 for a missing key, so an absent field overwrites
                        // the stored value with 0.
                        int apkCode = payload.optInt(String.format(IConstant.initKeyFormat, 1));
                        int msgStatus = payload.optInt(String.format(IConstant.initKeyFormat, 2));
                        long addOneHourCooldown = payload.optLong(String.format(IConstant.initKeyFormat, 3));
                        long addTwoHourCooldown = payload.optLong(String.format(IConstant.initKeyFormat, 4));
                        int addHourEnabled = payload.optInt(String.format(IConstant.initKeyFormat, 5));
                        int initFlag6 = payload.optInt(String.format(IConstant.initKeyFormat, 6));
                        int initFlag7 = payload.optInt(String.format(IConstant.initKeyFormat, 7));
                        config.setApkCode(apkCode);
                        config.setMsgStatus(msgStatus);
                        config.setAddOneHourCooldown(addOneHourCooldown);
                        config.setAddTwoHourCooldown(addTwoHourCooldown);
                        config.setAddHourEnabled(addHourEnabled);
                        config.setInitFlag6(initFlag6);
                        config.setInitFlag7(initFlag7);
                        ConfigStore.saveConfig(config);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so a parse failure still moves on to HomeActivity.
                toMain();
            }, error -> {
                NetworkResponse networkResponse = error.networkResponse;
                // networkResponse is null when no HTTP reply arrived; that case, like any status
                // other than 404, shows OkDialog.
                if (networkResponse != null && networkResponse.statusCode == 404) {
                    new ExitDialog(this).show();
                } else {
                    new OkDialog(this).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
