/*
 * Parses one scan list through ArPackage and checks three things. Each action name must map to its
 * scene class, in order. An animation of an unknown type must turn into a plain Motion. A
 * comma-joined image name must become a target pair. parse() returns a map: under "single", image
 * names map to the scene built for them, a BehaviorGroup; under "multiple" is a list of
 * TargetOrientation for paired names.
 */
package com.torvovex.arlibrary.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovex.arlibrary.ArPackage;
import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.scene.BehaviorGroup;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.torvovex.arlibrary.vuforia.target.TargetOrientation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArScanListParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared texturelist fragment: one frame named from the prefix pic and the suffix png, reused
     * by most actions below.
     */
    private static final String FRAMES = "\"texturelist\":{\"count\":1,\"prefix\":\"pic\",\"suffix\":\"png\"}";

    @Test
    public void packageIsParsedIntoOneSceneForEachAction() throws Exception {
        // Eighteen actions go in, but the expected list below has seventeen class names, so the
        // positions of actions and behaviors do not line up one to one.
        String[] actions = {
                "{\"actionname\":\"playcards\"," + FRAMES + "}",
                "{\"actionname\":\"playmusics\"," + FRAMES + "}",
                "{\"actionname\":\"playtextures\",\"texturename\":\"pic_00000.png\",\"imageurl\":\"http://example.org/i?a=1\"}",
                "{\"actionname\":\"playmovies\"," + FRAMES + "}",
                "{\"actionname\":\"play3Dmodels\",\"modellist\":[]}",
                "{\"actionname\":\"playactions\",\"loop\":true,\"actionsequence\":[{\"actionname\":\"playtexture\"," + FRAMES + "}]}",
                "{\"actionname\":\"playbudaoweng\",\"actions\":[{\"actionname\":\"play3Dmodels\",\"modellist\":[]},{\"actionname\":\"playmusics\"," + FRAMES + "}]}",
                "{\"actionname\":\"playrandom\",\"actionrandom\":[{\"actionname\":\"playtexture\"," + FRAMES + "}]}",
                "{\"actionname\":\"playRainAndThunder\",\"rainmusic\":\"rain.mp4\",\"thundermusic\":\"thunder.mp4\"}",
                "{\"actionname\":\"playparticles\"}",
                "{\"actionname\":\"playSnow\"}",
                "{\"actionname\":\"playSunny\"}",
                "{\"actionname\":\"playblow\",\"blowingthreshold\":20," + FRAMES + "}",
                "{\"actionname\":\"playspinner\",\"rotate_axis\":\"z\"," + FRAMES + "}",
                "{\"actionname\":\"playparallel\",\"actionparallel\":[{\"actionname\":\"playSnow\"}]}",
                // an animation of a type that is not built in is a keyframe motion
                "{\"actionname\":\"playtexture\",\"animationlist\":[{\"type\":\"swing\",\"to_positions\":[]}]," + FRAMES + "}",
                "{\"actionname\":\"playtexturesbrowser\",\"url\":\"http://example.org/p?id=1\"," + FRAMES + "}",
                "{\"actionname\":\"playtexturesrequest\",\"url\":\"http://example.org/q?id=1\"," + FRAMES + "}"};
        // the GB2312 title runs the file past one read buffer
        String list = "{\"title\":\"" + new String(new char[600]).replace('\0', '宝') + "\",\"scanimagelist\":["
                + "{\"imagename\":\"cover\",\"actionlist\":[" + String.join(",", actions) + "]},"
                + "{\"imagename\":\"left,right\",\"condition\":\"vertical\",\"actionlist\":[{\"actionname\":\"playSunny\"}]}]}";

        // The temporary folder is new for this test, and "cover" is the image whose scene is read
        // back below.
        Map<String, Object> parsed = new ArPackage(tmp.newFolder(), list, "cover").parse();

        List<String> kinds = new ArrayList<>();
        // Collects the simple class names so that one list comparison reports every mismatch at
        // once.
        for (Action action : ((BehaviorGroup) ((Map<String, Action>) parsed.get("single")).get("cover")).getBehaviors())
            kinds.add(action.getClass().getSimpleName());
        assertEquals(Arrays.asList("GlFrameRenderer", "FrameSequenceBehavior", "ImageTextureModel", "VideoPlaybackRenderer",
                "ModelGroup", "TargetSequence", "CompositeHandler", "BehaviorPlaylist", "EffectOverlay", "SensorParticles",
                "PassiveOverlayHandler", "BlowTriggerBehavior", "RotatingVideoRenderer", "BehaviorGroup", "VideoFrameRenderer",
                "UrlLinkBehavior", "VersionChecker"), kinds);
        // Index 14 is expected to be the playtexture action carrying the swing animation, the only
        // action with an animationlist; its first effect must be a plain Motion.
        BaseTargetHandler texture = (BaseTargetHandler) ((BehaviorGroup) ((Map<String, Action>) parsed.get("single")).get("cover")).getBehaviors().get(14);
        assertEquals(Motion.class, texture.effects.get(0).getClass());

        // Comes from the second scan image, "left,right" with condition "vertical": the name is
        // split at the comma, the pair is marked flipped, and its single playSunny action gives
        // one behavior.
        TargetOrientation pair = ((List<TargetOrientation>) parsed.get("multiple")).get(0);
        assertEquals(Arrays.asList("left", "right"), pair.names);
        assertTrue(pair.flipped);
        assertEquals(1, ((BehaviorGroup) pair.node).getBehaviors().size());
    }
}
