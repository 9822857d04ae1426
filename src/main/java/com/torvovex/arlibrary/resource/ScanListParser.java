/*
 * Reads a scan list file, a JSON document encoded in GB2312, and turns each entry of its
 * "scanimagelist" array into a behavior tree for one image target or a group of targets. Each
 * entry's "actionlist" goes to parseActions, which looks up every action's "actionname" in a fixed
 * table to get an id and then builds that action, either by letting Gson fill the matching scene
 * class and calling activate, or by building the object directly. Container actions call
 * parseActions again for their nested arrays, so sequences, random playlists and parallel groups
 * can nest to any depth. parseScanFile is the only public entry point, and it returns null when
 * reading or parsing fails.
 */
package com.torvovex.arlibrary.resource;

import com.torvovex.arlibrary.scene.BehaviorGroup;
import com.torvovex.arlibrary.scene.GlFrameRenderer;
import com.torvovex.arlibrary.scene.ModelGroup;
import com.torvovex.arlibrary.scene.ImageTextureModel;
import com.torvovex.arlibrary.scene.SensorParticles;
import com.torvovex.arlibrary.scene.EffectOverlay;
import com.torvovex.arlibrary.scene.BehaviorPlaylist;
import com.torvovex.arlibrary.scene.VersionChecker;
import com.torvovex.arlibrary.scene.TargetSequence;
import com.torvovex.arlibrary.scene.CompositeHandler;
import com.torvovex.arlibrary.scene.PassiveOverlayHandler;
import com.torvovex.arlibrary.scene.VideoFrameRenderer;
import com.torvovex.arlibrary.scene.RotatingVideoRenderer;
import com.torvovex.arlibrary.scene.VideoPlaybackRenderer;
import com.torvovex.arlibrary.scene.FrameSequenceBehavior;
import com.torvovex.arlibrary.scene.BlowTriggerBehavior;
import com.torvovex.arlibrary.scene.UrlLinkBehavior;
import com.torvovex.arlibrary.vuforia.render.ActionQueue;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.target.TargetOrientation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanListParser {
    private static final Gson gson = new Gson();
    /**
     * Maps each "actionname" to the case number used in parseActions; id 7 has no case there, so
     * such actions are skipped.
     */
    private static final Map<String, Integer> actionIds = new HashMap();

    static {
        actionIds.put("playcards", 1);
        actionIds.put("playmusics", 2);
        actionIds.put("playtextures", 3);
        actionIds.put("playmovies", 4);
        actionIds.put("play3Dmodels", 5);
        actionIds.put("playactions", 6);
        actionIds.put("playparticles", 7);
        actionIds.put("playbudaoweng", 8);
        actionIds.put("playrandom", 9);
        actionIds.put("playRainAndThunder", 10);
        actionIds.put("playSnow", 11);
        actionIds.put("playSunny", 12);
        actionIds.put("playblow", 13);
        actionIds.put("playspinner", 14);
        actionIds.put("playparallel", 15);
        actionIds.put("playtexture", 16);
        actionIds.put("playtexturesbrowser", 17);
        actionIds.put("playtexturesrequest", 18);
    }

    // Single image names map to their action group; comma-separated names become multi-target entries.
    private static Map<String, Object> parseScanList(JsonObject jsonObject) {
        Map<String, Object> single = new HashMap<>();
        ArrayList multiple = new ArrayList();
        Iterator<JsonElement> it = jsonObject.getAsJsonArray("scanimagelist").iterator();
        while (it.hasNext()) {
            JsonElement next = it.next();
            // Elements that are not JSON objects are skipped.
            if (next instanceof JsonObject) {
                JsonObject image = (JsonObject) next;
                String imageName = image.get("imagename").getAsString();
                JsonArray actionList = image.getAsJsonArray("actionlist");
                BehaviorGroup queue = new BehaviorGroup();
                parseActions(queue, actionList);
                // Example: "a,b" splits into two names and becomes a multi-target entry, while "a"
                // stays one element and is stored under its full name.
                String[] split = imageName.split(",");
                if (split == null || split.length <= 1) {
                    single.put(imageName, queue);
                } else {
                    TargetOrientation anchor = new TargetOrientation();
                    anchor.initNames(split);
                    anchor.node = queue;
                    JsonElement extension = image.get("isextension");
                    // A missing "isextension" counts as false.
                    anchor.active = extension != null && extension.getAsBoolean();
                    JsonElement condition = image.get("condition");
                    // Without a "condition" the anchor loops; with one, it is marked flipped only
                    // when the value is "vertical", and looping stays at its default.
                    if (condition == null) {
                        anchor.looping = true;
                    } else {
                        anchor.flipped = "vertical".equals(condition.getAsString());
                    }
                    multiple.add(anchor);
                }
            }
        }
        // "single" maps image names to their BehaviorGroup, and "multiple" is a list of
        // TargetOrientation anchors in file order.
        Map<String, Object> result = new HashMap<>();
        result.put("single", single);
        result.put("multiple", multiple);
        return result;
    }

    // Reads the GB2312-encoded scan list file; returns null if it cannot be read or parsed.
    public static Map<String, Object> parseScanFile(String filePath) {
        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new FileInputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The bytes are decoded only after the whole file has been read, so a multi-byte
            // character split across two 1024-byte reads still decodes correctly.
            String jsonText = new String(output.toByteArray(), "gb2312");
            JsonReader reader = new JsonReader(new StringReader(jsonText));
            // Lenient mode lets Gson accept JSON that does not follow the strict grammar instead
            // of throwing.
            reader.setLenient(true);
            return parseScanList(gson.fromJson(reader, JsonObject.class));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whether parsing succeeded or not; an error while closing is
            // only printed.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * Appends one handler to the queue for each recognized action, in array order.
     */
    private static void parseActions(ActionQueue queue, JsonArray actions) {
        Iterator<JsonElement> it = actions.iterator();
        while (it.hasNext()) {
            JsonElement element = it.next();
            JsonObject obj = (JsonObject) element;
            String actionName = obj.get("actionname").getAsString();
            // A name missing from actionIds makes the unboxing throw; parseScanFile catches this
            // and returns null for the whole file.
            int actionId = actionIds.get(actionName).intValue();
            Action action = null;
            switch (actionId) {
                case 1:
                    // Gson fills the class from the action's own JSON fields, and activate returns
                    // the Action that is queued.
                    action = gson.fromJson(element, GlFrameRenderer.class).activate();
                    break;
                case 2:
                    action = gson.fromJson(element, FrameSequenceBehavior.class).activate();
                    break;
                case 3:
                    action = gson.fromJson(element, ImageTextureModel.class).activate();
                    break;
                case 4:
                    action = gson.fromJson(element, VideoPlaybackRenderer.class).activate();
                    break;
                case 5:
                    action = gson.fromJson(element, ModelGroup.class).activate();
                    break;
                case 6:
                    JsonElement loopElement = obj.get("loop");
                    boolean looping = loopElement != null && loopElement.getAsBoolean();
                    // A missing "loop" means the sequence does not loop.
                    TargetSequence sequence = new TargetSequence(looping);
                    parseActions(sequence, obj.getAsJsonArray("actionsequence"));
                    queue.addHandler(sequence);
                    // The sequence is added here, so continue skips the shared addHandler at the
                    // end of the loop; case 9 does the same.
                    continue;
                case 8:
                    CompositeHandler compound = new CompositeHandler();
                    action = compound;
                    // Only sub-actions with ids 2 and 5 are used, as the fallback and primary
                    // parts; if a kind appears twice, the later one replaces the earlier.
                    Iterator<JsonElement> it2 = obj.get("actions").getAsJsonArray().iterator();
                    while (it2.hasNext()) {
                        JsonElement element2 = it2.next();
                        JsonObject obj2 = (JsonObject) element2;
                        String name = obj2.get("actionname").getAsString();
                        switch (actionIds.get(name).intValue()) {
                            case 2:
                                compound.fallback = (FrameSequenceBehavior) gson.fromJson(element2, FrameSequenceBehavior.class).activate();
                                break;
                            case 5:
                                compound.primary = (ModelGroup) gson.fromJson(element2, ModelGroup.class).activate();
                                break;
                        }
                    }
                    break;
                case 9:
                    JsonElement loopElement2 = obj.get("loop");
                    boolean looping2 = loopElement2 != null && loopElement2.getAsBoolean();
                    JsonElement repeatElement = obj.get("repeat");
                    // Missing "loop", "repeat" or "order" flags each default to false.
                    boolean repeating = repeatElement != null && repeatElement.getAsBoolean();
                    JsonElement orderElement = obj.get("order");
                    boolean ordered = orderElement != null && orderElement.getAsBoolean();
                    BehaviorPlaylist playlist = new BehaviorPlaylist(looping2, repeating, ordered);
                    parseActions(playlist, obj.getAsJsonArray("actionrandom"));
                    queue.addHandler(playlist);
                    continue;
                case 10:
                    EffectOverlay overlay = new EffectOverlay();
                    action = overlay;
                    // Both fields are required; if either is missing, get returns null and the
                    // call throws.
                    overlay.primaryTexturePath = obj.get("rainmusic").getAsString();
                    overlay.secondaryTexturePath = obj.get("thundermusic").getAsString();
                    break;
                case 11:
                    action = new SensorParticles(0);
                    break;
                case 12:
                    action = new PassiveOverlayHandler();
                    break;
                case 13:
                    action = gson.fromJson(element, BlowTriggerBehavior.class).activate();
                    break;
                case 14:
                    action = gson.fromJson(element, RotatingVideoRenderer.class).activate();
                    break;
                // Unlike cases 6 and 9, the parallel group goes through the shared addHandler
                // below.
                case 15:
                    BehaviorGroup group = new BehaviorGroup();
                    action = group;
                    parseActions(group, obj.getAsJsonArray("actionparallel"));
                    break;
                case 16:
                    action = gson.fromJson(element, VideoFrameRenderer.class).activate();
                    break;
                case 17:
                    action = gson.fromJson(element, UrlLinkBehavior.class).activate();
                    break;
                case 18:
                    action = gson.fromJson(element, VersionChecker.class).activate();
                    break;
                // Recognized names without a case here (id 7) are skipped and nothing is added.
                default:
                    continue;
            }
            // Reached by every case except 6 and 9 and unknown ids.
            queue.addHandler(action);
        }
    }
}
