/*
 * The one test builds MainActivity, then reads its decor view twice: as text through the recursive
 * print, and, after checking for a started intent and an "agreement" dialog, as pixels drawn into
 * a bitmap. Everything except the PNG goes to standard output.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvovex.torvovex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.TestServer;

/**
 * The start command (README): starts the server stand-in, then the app from its launcher activity under
 * Robolectric, prints what the first screen shows and leaves its picture in target/start.png.
 * Its name keeps it out of the test run: `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must be started before MainActivity is built, because app classes read the
        // torvovex.* settings; start() makes the server only once per JVM, so a second call just
        // returns the base URL.
        System.out.println("server stand-in at " + TestServer.start());
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out before it is printed and drawn.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        System.out.println("== " + launcher.getClass().getSimpleName());
        print(screen, "  ");
        // This is the first intent the activity started that has not been taken yet, or null; the
        // code reads a "permissions" string array from it.
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        if (asked != null) {
            System.out.println("== asks for " + String.join(", ", asked.getStringArrayExtra("permissions")));
        }
        // The dialog is printed only when a fragment is found under the tag "agreement" and has a
        // Dialog.
        DialogFragment agreement = (DialogFragment) launcher.getFragmentManager().findFragmentByTag("agreement");
        if (agreement != null && agreement.getDialog() != null) {
            System.out.println("== dialog " + agreement.getClass().getSimpleName());
            print(agreement.getDialog().getWindow().getDecorView(), "  ");
        }
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a width or
        // height of 0. The NATIVE graphics mode on the class is what makes draw put real pixels
        // into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /**
     * Walks the tree depth first and skips an invisible or gone view with its whole subtree. The
     * indent is passed on unchanged, so the output stays flat; a view without an id (getId() not
     * above 0) prints an empty name.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
