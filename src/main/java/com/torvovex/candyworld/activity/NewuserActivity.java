/*
 * Runs a two-step pet creation flow. In step one the sprite picker is shown with colour and shape
 * radio groups, which onSpritePicked keeps in step with the picker's indices; step two asks for a
 * name and gender. Moving forward slides the picker up 150 pixels and hides its arrow, and going
 * back, by the back key or the left navigation button, reverses both. Submit sends the name, the
 * picker's shape and colour indices and a gender code to createPet. On an OK answer it opens
 * UnityPlayerActivity and closes this screen.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.widget.SpritePickerView;
import com.torvovex.www.R;

public class NewuserActivity extends BaseActivity implements View.OnClickListener, SpritePickerView.OnSpritePickerListener {

    /**
     * Radio ids are indexed by the picker's indices, so colour must be 0 to 6 and shape 0 to 1.
     * Any other value makes onSpritePicked throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] colorIds = new int[]{R.id.activity_cw_newuser_color_0, R.id.activity_cw_newuser_color_1,
            R.id.activity_cw_newuser_color_2, R.id.activity_cw_newuser_color_3, R.id.activity_cw_newuser_color_4,
            R.id.activity_cw_newuser_color_5, R.id.activity_cw_newuser_color_6};
    private static final int[] shapeIds = new int[]{R.id.activity_cw_newuser_shape_0, R.id.activity_cw_newuser_shape_1};

    private View step1Panel;
    private View step2Panel;
    private RadioGroup colorGroup;
    private RadioGroup shapeGroup;
    private RadioGroup genderGroup;
    private SpritePickerView spritePicker;
    private EditText nameInput;

    /**
     * True while a createPet request is outstanding, so repeated submit taps send only one
     * request. It is cleared in onFinish.
     */
    private boolean creating;

    @Override
    public void onSpritePicked(int shape, int color) {
        colorGroup.check(colorIds[color]);
        shapeGroup.check(shapeIds[shape]);
    }

    @Override
    public void onBackPressed() {
        // Any state other than step one being visible counts as step two, and the back key then
        // returns to step one instead of leaving.
        if (step1Panel.getVisibility() != View.VISIBLE) {
            step1Panel.setVisibility(View.VISIBLE);
            step2Panel.setVisibility(View.GONE);

            spritePicker.setArrowHide(false);

            // Moves the picker from 150 pixels up back to its rest position. setFillAfter keeps it
            // where the animation ends.
            TranslateAnimation animation = new TranslateAnimation(0, 0, -150, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            spritePicker.startAnimation(animation);

            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                if (step1Panel.getVisibility() == View.VISIBLE) {
                    finish();
                    overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

                    break;
                }

                // Performs the same return to step one as onBackPressed.
                step1Panel.setVisibility(View.VISIBLE);
                step2Panel.setVisibility(View.GONE);

                spritePicker.setArrowHide(false);

                TranslateAnimation animation = new TranslateAnimation(0, 0, -150, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);
                spritePicker.startAnimation(animation);

                break;

            case R.id.activity_cw_newuser_next:
                step2Panel.setVisibility(View.VISIBLE);
                step1Panel.setVisibility(View.GONE);

                spritePicker.setArrowHide(true);

                // This assigns the variable declared in the previous case, since all cases of a
                // switch share one scope.
                animation = new TranslateAnimation(0, 0, 0, -150);
                animation.setFillAfter(true);
                animation.setDuration(300);
                spritePicker.startAnimation(animation);

                break;

            case R.id.activity_cw_newuser_submit:
                if (creating) return;
                creating = true;

                final Editable name = nameInput.getText();
                // Example: a one-character name is rejected, while a two-character name passes.
                if (name.length() < 2) {
                    // Reset here because this early return skips the request, so onFinish never
                    // runs.
                    creating = false;
                    Toast.makeText(this, "名称不少于2个字符", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The girl button maps to 2; the other button, or no selection at all, maps to 1.
                int gender = genderGroup.getCheckedRadioButtonId() == R.id.activity_cw_newuser_gender_girl ? 2 : 1;
                // Shape and colour come from the picker, not from the radio groups.
                CandyWorldApi.createPet(name.toString(), spritePicker.getShapeIndex(), spritePicker.getColorIndex(), gender, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                    @Override
                    public void onFinish() {
                        creating = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, BaseResponse baseResponse) {
                        if (baseResponse.isOk()) {
                            Intent intent = new Intent();
                            intent.setClass(NewuserActivity.this, UnityPlayerActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_in, R.anim.push_out);

                            // Finished after starting the next screen, so going back does not
                            // return to this flow.
                            finish();
                        } else
                            Toast.makeText(NewuserActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        Toast.makeText(NewuserActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                    }
                });

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_newuser);

        findViewById(R.id.navigation).setOnClickListener(this);
        findViewById(R.id.activity_cw_newuser_next).setOnClickListener(this);
        findViewById(R.id.activity_cw_newuser_submit).setOnClickListener(this);

        step1Panel = findViewById(R.id.activity_cw_newuser_1);
        step2Panel = findViewById(R.id.activity_cw_newuser_2);

        colorGroup = (RadioGroup) findViewById(R.id.activity_cw_newuser_color);
        shapeGroup = (RadioGroup) findViewById(R.id.activity_cw_newuser_shape);
        genderGroup = (RadioGroup) findViewById(R.id.activity_cw_newuser_gender);

        spritePicker = (SpritePickerView) findViewById(R.id.activity_cw_newuser_picker);
        spritePicker.setOnSpritePickerListener(this);

        nameInput = (EditText) findViewById(R.id.activity_cw_newuser_name);
    }
}
