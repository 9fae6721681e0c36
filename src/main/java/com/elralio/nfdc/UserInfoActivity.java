package com.elralio.nfdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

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

    // 存入设置并返回
    private void save() {
        SpUtils.putString("userName", userEditor.getText().toString().trim());
        SpUtils.putString("instName", instEditor.getText().toString().trim());
        SpUtils.putString("phoneNumber", etPhone.getText().toString().trim());
        setResult(RESULT_OK, new Intent().putExtra("updateflag", true));
        finish();
    }
}
