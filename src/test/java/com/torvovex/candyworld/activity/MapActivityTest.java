/*
 * Checks MapActivity's markers, the children of its map view group, against the HomeData fetched
 * through the same CandyWorldApi call. With footprints shown there is one child per treasure,
 * activity and pet; checking the posts box swaps the pet markers for one per post. The test then
 * taps markers: a post opens its detail, a pet adds a tip view, and the activity and treasure
 * markers open their panels, the treasure panel closing again through its button.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.HomeData;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void markersFromTheServerToggleAndOpenTheirPanels() throws InterruptedException {
        CandyWorldTests.loginWithPet("map-device", "13800000021", "地图");
        HomeData data = call(HomeData.class, CandyWorldApi::getNearMyMapInfoList);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Setting up the activity leaves doc/custom_config under the app's files dir.
        assertTrue(new File(activity.getFilesDir(), "doc/custom_config").isFile());
        ViewGroup map = activity.findViewById(R.id.activity_cw_map_map);
        // Treasures at once, activities and pet footprints once their icons are fetched; posts hidden.
        int shown = data.getTreasures().size() + data.getActivities().size() + data.getPets().size();
        // Activity and pet markers appear only after their icons are fetched, so the count is
        // awaited.
        idleUntil(20, () -> map.getChildCount() == shown);
        assertEquals(shown, map.getChildCount());

        // Posts replace the footprints; tapping the last post opens its detail.
        ((CheckBox) activity.findViewById(R.id.activity_cw_map_info_button)).setChecked(true);
        assertEquals("附近的人", ((TextView) activity.findViewById(R.id.activity_cw_map_info_button_text)).getText().toString());
        // The 2 stands for the treasure and activity markers at children 0 and 1, which stay while
        // the toggle swaps the other layer; the rest is one marker per post.
        assertEquals(2 + data.getInfos().size(), map.getChildCount());
        // The last child is the marker of the last post in the infos list, matched against the
        // detail's infoId below.
        map.getChildAt(map.getChildCount() - 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(data.getInfos().get(data.getInfos().size() - 1).getInfoId(), detail.getStringExtra("infoId"));

        // Back to footprints: a pet marker shows its tip, the activity its page, the treasure its panel.
        ((CheckBox) activity.findViewById(R.id.activity_cw_map_info_button)).setChecked(false);
        assertEquals(2 + data.getPets().size(), map.getChildCount());
        // Tapping the last pet marker adds its tip as the new last child, read on the next line.
        map.getChildAt(map.getChildCount() - 1).performClick();
        TextView tip = (TextView) map.getChildAt(map.getChildCount() - 1);
        boolean petNamed = false;
        for (Pet pet : data.getPets()) {
            // Which pet the last marker belongs to is not pinned, so the tip only has to match
            // some pet's nickname followed by the fixed text.
            petNamed |= tip.getText().toString().equals(pet.getNickname() + " 最近发表了一条动态，请到AR中查看");
        }
        assertTrue(tip.getText().toString(), petNamed);
        map.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_cw_map_activity).getVisibility());
        map.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_cw_map_treasure).getVisibility());
        assertEquals("一颗糖果", ((TextView) activity.findViewById(R.id.activity_cw_map_treasure_content)).getText().toString());
        // The panel's button hides the treasure panel again, leaving it gone rather than
        // invisible.
        activity.findViewById(R.id.activity_cw_map_treasure_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_cw_map_treasure).getVisibility());
    }
}
