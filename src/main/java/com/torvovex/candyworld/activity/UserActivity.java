/*
 * Shows one pet's profile screen. onCreate reads the pet id from the launching intent, wires the
 * back, info and chat controls, then calls loadPet. The callback of loadPet fills in the name,
 * gender icon, level, experience, like count and two images. When the id equals the one held in
 * TorvoVexApplication.candyWorld, the info and chat controls are hidden, so they get click
 * handling only for another pet. The loaded Pet is kept in the pet field, and the chat branch of
 * onClick depends on it.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.www.R;

public class UserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Taken from the "petId" intent extra and forwarded unchanged to the info list and chat
     * screens.
     */
    private String petId;
    /**
     * Null until loadPet succeeds, and it stays null if the request fails because the failure
     * callback does nothing.
     */
    private Pet pet;

    private TextView nameView;
    private TextView levelView;
    private TextView pointsView;
    private TextView likeView;
    private CornerImageView iconView;
    private ImageView imageView;
    /**
     * Both gender drawables get bounds in onCreate, because setCompoundDrawables draws nothing for
     * a drawable whose bounds were never set.
     */
    private Drawable girlIcon;
    private Drawable boyIcon;

    private void loadPet(String id) {
        CandyWorldApi.getPetInfo(id, new JsonResponseHandler<Pet>(Pet.class) {
            // Runs after the request, so it relies on onCreate having already looked up every view
            // and both gender icons.
            @Override
            public void onSuccess(int statusCode, Pet result) {
                pet = result;
                if (pet != null) {
                    nameView.setText(pet.getNickname());
                    // A gender of 1 selects the boy icon; any other value, including the default
                    // 0, shows the girl icon to the right of the name.
                    nameView.setCompoundDrawables(null, null, (pet.getGender() == 1) ? boyIcon : girlIcon, null);
                    levelView.setText("Lv." + pet.getLevel());
                    // Appending "" turns the int into text, since setText(int) would treat the
                    // number as a resource id.
                    pointsView.setText(pet.getExperience() + "");
                    likeView.setText(pet.getLikeCount() + "");

                    // The large image and the round-cornered icon share the app-wide display
                    // options.
                    ImageLoader.getInstance().displayImage(pet.getImageUrl(), imageView, TorvoVexApplication.displayOptions);
                    ImageLoader.getInstance().displayImage(pet.getIconUrl(), iconView, TorvoVexApplication.displayOptions);
                }
            }

            // On failure the views keep their layout defaults and the chat button stays inert.
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                finish();
                // overridePendingTransition has to follow finish or startActivity directly to
                // apply to that transition.
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            case R.id.activity_cw_user_info:
                intent = new Intent();
                intent.setClass(this, InfoListActivity.class);
                intent.putExtra("petId", petId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            case R.id.activity_cw_user_chat:
                // Chat needs the pet's nickname, so the tap is ignored until loadPet has
                // succeeded.
                if (pet == null) {
                    return;
                }
                intent = new Intent();
                intent.setClass(this, ChatActivity.class);
                intent.putExtra("petId", petId);
                intent.putExtra("nickname", pet.getNickname());
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_user);

        petId = getIntent().getStringExtra("petId");

        // The own-pet test checks for null first; for the player's own pet the info entry is
        // removed from the layout with GONE.
        if (petId != null && petId.equals(TorvoVexApplication.candyWorld.getPetId())) {
            findViewById(R.id.activity_cw_user_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_cw_user_info).setOnClickListener(this);
        }

        findViewById(R.id.navigation).setOnClickListener(this);
        // For the own pet the chat entry becomes INVISIBLE, which keeps its space in the layout,
        // and it gets no listener.
        if (petId.equals(TorvoVexApplication.candyWorld.getPetId())) {
            findViewById(R.id.activity_cw_user_chat).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.activity_cw_user_chat).setOnClickListener(this);
        }
        nameView = (TextView) findViewById(R.id.activity_cw_user_name);
        levelView = (TextView) findViewById(R.id.activity_cw_user_level);
        pointsView = (TextView) findViewById(R.id.activity_cw_user_points);
        likeView = (TextView) findViewById(R.id.activity_cw_user_like);

        iconView = (CornerImageView) findViewById(R.id.activity_cw_user_icon);
        imageView = (ImageView) findViewById(R.id.activity_cw_user_image);

        // Bounds are set to each drawable's minimum size, which is its natural size.
        girlIcon = getResources().getDrawable(R.mipmap.icon_cw_gender_girl);
        girlIcon.setBounds(0, 0, girlIcon.getMinimumWidth(),
                girlIcon.getMinimumHeight());
        boyIcon = getResources().getDrawable(R.mipmap.icon_cw_gender_boy);
        boyIcon.setBounds(0, 0, boyIcon.getMinimumWidth(),
                boyIcon.getMinimumHeight());
        // The request starts last, once every view and icon its callback touches exists.
        loadPet(petId);
    }
}
