/*
 * Robolectric tests of the pet profile screen. Each test logs in with a pet through
 * CandyWorldTests, starts UserActivity with a petId extra, and polls until the name view fills in,
 * because the profile is filled after a reply from the server. One test opens another pet's
 * profile, checks its numbers against the API, and checks the intents its posts and chat entries
 * start. The other test opens the logged-in pet's own profile and checks that those two entries
 * are hidden.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private static String text(UserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileOfAnotherPetShowsItsNumbersPostsAndChat() throws InterruptedException {
        CandyWorldTests.loginWithPet("user-device", "13800000024", "资料");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("petId", "32");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // The views are empty right after setup, so the test polls, with a limit of 20, until the
        // name text is non-empty before asserting anything.
        idleUntil(20, () -> text(activity, R.id.activity_cw_user_name).length() > 0);
        assertEquals("豆豆", text(activity, R.id.activity_cw_user_name));
        assertEquals("Lv.1", text(activity, R.id.activity_cw_user_level));
        assertEquals("5", text(activity, R.id.activity_cw_user_points));
        // The expected like count is read from the server when the test runs rather than written
        // as a constant, so the check follows whatever count the server holds for pet 32.
        int likes = call(Pet.class, h -> CandyWorldApi.getPetInfo("32", h)).getLikeCount();
        assertEquals(String.valueOf(likes), text(activity, R.id.activity_cw_user_like));

        activity.findViewById(R.id.activity_cw_user_info).performClick();
        // getNextStartedActivity removes the intent it returns, so the chat check below sees only
        // the intent from the chat click.
        Intent posts = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoListActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals("32", posts.getStringExtra("petId"));
        activity.findViewById(R.id.activity_cw_user_chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the nickname shown on the profile, not only the pet id.
        assertEquals("豆豆", chat.getStringExtra("nickname"));
    }

    @Test
    public void ownProfileShowsWithoutPostsOrChatEntries() throws InterruptedException {
        Pet me = CandyWorldTests.loginWithPet("user-device", "13800000024", "资料");
        // Passing the logged-in pet's own id is what makes this the self-profile case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("petId", me.getPetId());
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        idleUntil(20, () -> text(activity, R.id.activity_cw_user_name).length() > 0);
        assertEquals("资料", text(activity, R.id.activity_cw_user_name));
        // The posts entry must be GONE, so it takes no space, while chat must be INVISIBLE, so it
        // keeps its space; the test pins both exact values.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_cw_user_info).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_cw_user_chat).getVisibility());
    }
}
