/*
 * A Robolectric test walks NewuserActivity's pet creation end to end. Flings on the sprite picker
 * choose a shape and colour, and the next button opens a second step that back returns from. A
 * one-character name is refused, and a valid name with a gender submits, opens UnityPlayerActivity
 * and finishes the screen. The created pet is then read back from the server.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.widget.SpritePickerView;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.TestServer;

/** Pet creation: the sprite picker, the two steps, the name rule and the request. */
@RunWith(RobolectricTestRunner.class)
public class NewuserActivityTest {

    /**
     * Calls onFling directly instead of sending touch events, with a down at (200, 200) and an up
     * offset by dx, dy 100 ms later. The velocity is ten times the offset, so dx 120 gives 1200.
     */
    private static void fling(SpritePickerView picker, float dx, float dy) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0);
        picker.onFling(down, up, dx * 10, dy * 10);
    }

    @Test
    public void pickedSpriteNameAndGenderCreateThePet() throws Exception {
        CandyWorldTests.login();
        NewuserActivity activity = Robolectric.buildActivity(NewuserActivity.class).setup().get();
        SpritePickerView picker = activity.findViewById(R.id.activity_cw_newuser_picker);
        ImageView image = activity.findViewById(R.id.pickerview_image);

        // A mostly horizontal fling and then an upward one land on shape 1 and colour 6. The
        // picker image and both radio groups must agree on that choice.
        fling(picker, 120, 10);
        fling(picker, 0, -120);
        assertEquals(R.mipmap.cw_shape1_6, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.id.activity_cw_newuser_shape_1, ((RadioGroup) activity.findViewById(R.id.activity_cw_newuser_shape)).getCheckedRadioButtonId());
        assertEquals(R.id.activity_cw_newuser_color_6, ((RadioGroup) activity.findViewById(R.id.activity_cw_newuser_color)).getCheckedRadioButtonId());

        activity.findViewById(R.id.activity_cw_newuser_next).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_cw_newuser_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.left_arrow).getVisibility());
        // On step 2 the back arrow is hidden, and back returns to step 1 instead of leaving the
        // screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_cw_newuser_1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_arrow).getVisibility());
        activity.findViewById(R.id.activity_cw_newuser_next).performClick();

        EditText name = activity.findViewById(R.id.activity_cw_newuser_name);
        name.setText("糖");
        activity.findViewById(R.id.activity_cw_newuser_submit).performClick();
        // The name must have at least two characters, so "糖" is refused with a toast and no
        // request.
        assertEquals("名称不少于2个字符", ShadowToast.getTextOfLatestToast());

        name.setText("小糖");
        ((RadioGroup) activity.findViewById(R.id.activity_cw_newuser_gender)).check(R.id.activity_cw_newuser_gender_girl);
        activity.findViewById(R.id.activity_cw_newuser_submit).performClick();
        Intent[] next = new Intent[1];
        // A one-slot array holds the intent because the lambda cannot assign a local variable. The
        // wait ends once an activity has been started.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(UnityPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The pet is read back from the server, and the girl button must map to gender 2.
        Pet pet = TestServer.call(Pet.class, h -> CandyWorldApi.getPetInfo("", h));
        assertEquals("小糖", pet.getNickname());
        assertEquals(2, pet.getGender());
        assertTrue(pet.getIconUrl().endsWith("/img/pet7.png"));
    }
}
