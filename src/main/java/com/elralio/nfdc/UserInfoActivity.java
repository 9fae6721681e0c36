package com.elralio.nfdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.elralio.nfdc.base.TopBar;
import com.elralio.nfdc.utils.SpUtils;

/**
 * 用户信息：修改用户名、单位名称和手机号。保存后返回 updateflag，用户中心据此重新显示。
 */
public class UserInfoActivity extends Activity {

    private EditText userEditor, instEditor, etPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        userEditor = findViewById(R.id.et_username);
        instEditor = findViewById(R.id.et_Companyame);
        etPhone = findViewById(R.id.et_Phone);
        userEditor.setText(SpUtils.getString("userName", ""));
        instEditor.setText(SpUtils.getString("instName", ""));
        etPhone.setText(SpUtils.getString("phoneNumber", ""));

        TopBar topBar = findViewById(R.id.topbar);
        topBar.setOnLeftAndRightClickListener(new TopBar.OnLeftAndRightClickListener() {
            @Override
            public void OnLeftButtonClick() {
                finish();
            }

            @Override
            public void OnRightButtonClick() {
                save();
            }
        });
    }

    // 与注册页相同的检查，通过后存入设置并返回
    private void save() {
        String userName = userEditor.getText().toString().trim();
        String instName = instEditor.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if ("".equals(userName) || RegisterActivity.isSpecialChar(userName)) {
            toast("请输入正确的用户名");
            return;
        }
        if ("".equals(instName)) {
            toast("请输入单位名");
            return;
        }
        if (!RegisterActivity.isMobileNO(phone)) {
            toast("请输入正确的手机号");
            return;
        }
        SpUtils.putString("userName", userName);
        SpUtils.putString("instName", instName);
        SpUtils.putString("phoneNumber", phone);
        setResult(RESULT_OK, new Intent().putExtra("updateflag", true));
        finish();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
