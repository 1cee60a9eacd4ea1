/*
 * Help screen with seven tappable frames. Each click picks a URL and title string resource by the
 * clicked view's id and opens PrivacyActivity with them as extras. setEvent points every frame at
 * this activity's onClick, so one handler serves all seven.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = "HelpActivity";
  private static final String HTML_FOLDER = "notification/";
  private Toolbar toolbar;
  private RelativeLayout baseFrame1;
  private RelativeLayout baseFrame2;
  private RelativeLayout baseFrame3;
  private RelativeLayout baseFrame4;
  private RelativeLayout baseFrame5;
  private RelativeLayout baseFrame6;
  private RelativeLayout baseFrame7;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    changeFontSize = false;
    initView();
    setEvent();
  }

  private void initView() {
    baseFrame1 = findViewById(R.id.baseFrame1);
    baseFrame2 = findViewById(R.id.baseFrame2);
    baseFrame3 = findViewById(R.id.baseFrame3);
    baseFrame4 = findViewById(R.id.baseFrame4);
    baseFrame5 = findViewById(R.id.baseFrame5);
    baseFrame6 = findViewById(R.id.baseFrame6);
    baseFrame7 = findViewById(R.id.baseFrame7);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // getSupportActionBar is used without a null check, right after setSupportActionBar installs
    // the toolbar.
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  private void setEvent() {
    // Every frame shares this activity as its click listener, so onClick tells them apart by view
    // id.
    baseFrame1.setOnClickListener(this);
    baseFrame2.setOnClickListener(this);
    baseFrame3.setOnClickListener(this);
    baseFrame4.setOnClickListener(this);
    baseFrame5.setOnClickListener(this);
    baseFrame6.setOnClickListener(this);
    baseFrame7.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // An id that matches no case leaves both values empty, and the screen still opens with empty
    // extras.
    String url = "";
    String title = "";
    switch (v.getId()) {
      case R.id.baseFrame1:
        url = getString(R.string.html_asus);
        title = getString(R.string.text_asus);
        break;
      case R.id.baseFrame2:
        url = getString(R.string.html_huawei);
        title = getString(R.string.text_huawei);
        break;
      case R.id.baseFrame3:
        url = getString(R.string.html_oppo);
        title = getString(R.string.text_oppo);
        break;
      case R.id.baseFrame4:
        url = getString(R.string.html_samsung);
        title = getString(R.string.text_samsung);
        break;
      case R.id.baseFrame5:
        url = getString(R.string.html_vivo);
        title = getString(R.string.text_vivo);
        break;
      case R.id.baseFrame6:
        url = getString(R.string.html_xiaomi);
        title = getString(R.string.text_xiaomi);
        break;

      // This last case needs no break because it is the end of the switch.
      case R.id.baseFrame7:
        url = getString(R.string.html_htc);
        title = getString(R.string.text_htc);
    }

    Bundle bundle = new Bundle();
    // The URL and title travel under the keys "web_url" and "title" in a single bundle.
    bundle.putString("web_url", url);
    bundle.putString("title", title);
    Intent intent = new Intent(this, PrivacyActivity.class);
    intent.putExtras(bundle);
    goActivity(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Back closes through finishWithAnimate rather than the default back handling.
    finishWithAnimate();
  }
}
