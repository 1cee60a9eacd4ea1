/*
 * Shows a just-taken ID card photo for confirmation and records its path for the account in
 * GlobalData. For the front photo, confirming opens TakePhotoActivity for the back with request
 * code 62. When that screen returns RESULT_OK, this one also returns RESULT_OK and finishes,
 * passing success back up the chain. Confirming a back photo or a reshot finishes right away with
 * RESULT_OK, while Back returns RESULT_CANCELED.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class ConfirmPhotoActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ConfirmPhotoActivity";
    private ImageView iv_show;
    private Toolbar toolbar;
    /**
     * Defaults to the front-photo step when the intent carries no PARAM_IS_FIRST_PHOTO.
     */
    private boolean isFirstPhoto = true;
    private boolean isReshot = false;
    private String photoPath = "";
    public static final String PARAM_PHOTO_FRONT_PATH = "PARAM_PHOTO_FRONT_PATH";
    public static final String PARAM_PHOTO_BACK_PATH = "PARAM_PHOTO_BACK_PATH";
    public static final String PARAM_IS_FIRST_PHOTO = "PARAM_IS_FIRST_PHOTO";
    public static final String PARAM_IS_RESHOT = "PARAM_IS_RESHOT";


    private Button btnDone;


    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_photo);
        changeFontSize = false;

        if(getIntent()!=null){
            if(getIntent().hasExtra(PARAM_IS_FIRST_PHOTO))
                isFirstPhoto = getIntent().getBooleanExtra(PARAM_IS_FIRST_PHOTO,true);
            if(getIntent().hasExtra(PARAM_IS_RESHOT))
                isReshot = getIntent().getBooleanExtra(PARAM_IS_RESHOT,false);
            // The path is read under the literal key "PARAM_PHOTO_PATH", not one of the constants
            // above.
            if(getIntent().hasExtra("PARAM_PHOTO_PATH"))
                photoPath = getIntent().getStringExtra("PARAM_PHOTO_PATH");
        }
        initView();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iv_show = findViewById(R.id.imageDisplay);

        // The image is decoded from the given path, then passed to PictureUtil.getRotatedBitmap
        // with that same path before being displayed.
        Bitmap bm = BitmapFactory.decodeFile(photoPath);
        Bitmap bmRotate = PictureUtil.getRotatedBitmap(bm,photoPath);
        iv_show.setImageBitmap(bmRotate);
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        // The title and button text depend on the step: the front step gets a fixed next-step
        // label, and the back step gets the done text from Tools.
        if(isFirstPhoto){
            toolbar.setTitle(Tools.getMarketingDrawText("marketing_my_profile_setting_id_card_photo_front"));
            btnDone.setText("下一步");
        }
        else{
            toolbar.setTitle(Tools.getMarketingDrawText("marketing_my_profile_setting_id_card_photo_back"));
            btnDone.setText(Tools.getMarketingDrawText("marketing_btn_done"));
        }

        // A reshot always finishes after this screen, so its button shows the done text whichever
        // side it is, replacing the label set above.
        if(isReshot)
            btnDone.setText(Tools.getMarketingDrawText("marketing_btn_done"));

    }

    @Override
    public void onClick(View v) {
        nextStep();
    }

    private void nextStep(){

        // The path is stored before any navigation, so the front path stays saved even if the back
        // step is later cancelled.
        if(isFirstPhoto)
            GlobalData.getInstance(account).setFrontPhotoPath(photoPath);
        else
            GlobalData.getInstance(account).setBackPhotoPath(photoPath);

        if(isReshot || !isFirstPhoto){
            setResult(RESULT_OK);
            finishWithAnimate();
        }else{

            Intent intent = new Intent(this,TakePhotoActivity.class);
            intent.putExtra(PARAM_IS_FIRST_PHOTO,false);
            goActivityForResult(intent,62);
        }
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
        setResult(RESULT_CANCELED);
        finishWithAnimate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only success is forwarded. Any other result leaves this confirmation screen open, and
        // requestCode is not checked.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finishWithAnimate();
        }
    }
}
