/*
 * Part of the backend stand-in (see Server): the CandyWorld calls of CandyWorldApi (CW*.aspx) and
 * the task result upload, on pets, posts, likes, comments, private chats, tasks and task results
 * held in memory. A chat to a pet, or a comment on its things, is pushed to its owner's devices.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Server.fail;
import static server.Server.find;
import static server.Server.list;
import static server.Server.m;
import static server.Server.now;
import static server.Server.ok;
import static server.Server.page;
import static server.Server.set;
import static server.Server.signed;

/**
 * Every collection is a list of string-keyed maps. Routes put new notes, chats, tasks and results
 * at index 0, so those lists run newest first, while a new pet is appended. Keys that begin with
 * an underscore are this class's own bookkeeping, and the views read them: _owner is a user id,
 * _likes holds the ids of the users who liked, _comments holds comments newest first, _from and
 * _to are pet ids, and _taskid links a result to its task.
 */
class CandyWorld {
    /**
     * Supplies new ids, pushes to a user's devices and stores uploaded files.
     */
    final Server server;
    /**
     * At most one pet for each user, linked to that user's id by _owner, because CWCreatePet.aspx
     * refuses a second one.
     */
    final List<Map<String, Object>> pets = new ArrayList<>();
    /**
     * Posts. Each one names its pet in infopetid and keeps its likes in _likes and its comments in
     * _comments.
     */
    final List<Map<String, Object>> infos = new ArrayList<>();
    /**
     * Comment notices, newest first. Each is addressed to the user id in _owner, and
     * CWGetCommentsListII.aspx marks a notice read once it has been returned.
     */
    final List<Map<String, Object>> notes = new ArrayList<>();
    final List<Map<String, Object>> chats = new ArrayList<>();
    /**
     * A task with no _owner is a system task that every user sees. A user's task also carries
     * _time in milliseconds, which the one-task-a-day rule reads.
     */
    final List<Map<String, Object>> tasks = new ArrayList<>();
    /**
     * Task results, newest first. Each holds its author's pet in petid and its task in _taskid.
     */
    final List<Map<String, Object>> results = new ArrayList<>();
    /**
     * Returned as stored by CWGetNearMyMapInfoList.aspx, together with treasures.
     */
    final List<Map<String, Object>> activities = new ArrayList<>();
    final List<Map<String, Object>> treasures = new ArrayList<>();

    CandyWorld(Server server) {
        this.server = server;
    }

    /**
     * A null user id gives null. Any other id must be a String, or the cast throws
     * ClassCastException.
     */
    Map<String, Object> petOf(Object userid) {
        return userid == null ? null : find(pets, "_owner", (String) userid);
    }

    /**
     * Callers treat a null result as an unknown pet id.
     */
    Map<String, Object> pet(String petid) {
        return find(pets, "petid", petid);
    }

    /** The pet fields of a feed, a result or a chat row, under the keys that model reads. */
    static void putPet(Map<String, Object> into, Map<String, Object> pet, String prefix) {
        into.put(prefix + "petid", pet.get("petid"));
        into.put(prefix + "petnickname", pet.get("nickname"));
        into.put(prefix + "peticonurl", pet.get("iconurl"));
    }

    /**
     * Returns the pet's own fields plus likecount, which adds up the likes on all of the pet's
     * posts and results. For example, posts with 3 and 1 likes and a result with 2 likes give 6.
     */
    Map<String, Object> petView(Map<String, Object> pet) {
        Map<String, Object> out = ok();
        out.putAll(pet);
        int likes = 0;
        for (Map<String, Object> i : infos) if (i.get("infopetid").equals(pet.get("petid"))) likes += set(i, "_likes").size();
        for (Map<String, Object> f : results) if (f.get("petid").equals(pet.get("petid"))) likes += set(f, "_likes").size();
        out.put("likecount", likes);
        return out;
    }

    /**
     * Works on a copy of the post, so the stored row keeps its internal keys unchanged. The counts
     * and the level are sent as strings here.
     */
    Map<String, Object> feedView(Map<String, Object> info, Map<String, Object> me, String lastCommentId) {
        Map<String, Object> pet = pet((String) info.get("infopetid"));
        Map<String, Object> out = new java.util.LinkedHashMap<>(info);
        putPet(out, pet, "info");
        out.put("infopetlevel", String.valueOf(pet.get("petlevel")));
        out.put("likecount", String.valueOf(set(info, "_likes").size()));
        out.put("commentcount", String.valueOf(list(info, "_comments").size()));
        // Only the page of comments that page selects after lastCommentId is sent. An empty id is
        // what callers pass for the first page.
        out.put("commentlist", page(list(info, "_comments"), "commentid", lastCommentId));
        List<Object> likers = new ArrayList<>();
        // A user who liked the post but has no pet is left out of likepetlist, so its size can be
        // smaller than likecount.
        for (String userid : set(info, "_likes")) if (petOf(userid) != null) likers.add(petOf(userid));
        out.put("likepetlist", likers);
        // _likes holds user ids, so the reader is matched by the _owner of their pet. With no
        // reader the answer is false.
        out.put("islike", me != null && set(info, "_likes").contains(me.get("_owner")));
        return out;
    }

    /**
     * Collects the pet's posts in stored order and pages them by infoid after lastInfoId. Each
     * post in the page comes with its first page of comments.
     */
    Map<String, Object> petFeed(Map<String, Object> pet, Map<String, Object> me, String lastInfoId) {
        List<Map<String, Object>> of = new ArrayList<>();
        for (Map<String, Object> i : infos) if (i.get("infopetid").equals(pet.get("petid"))) of.add(i);
        List<Object> feeds = new ArrayList<>();
        for (Map<String, Object> i : page(of, "infoid", lastInfoId)) feeds.add(feedView(i, me, ""));
        Map<String, Object> out = ok();
        putPet(out, pet, "info");
        // Unlike feedView, this passes the level as it is stored, not as a string.
        out.put("infopetlevel", pet.get("petlevel"));
        out.put("infolist", feeds);
        return out;
    }

    /**
     * The result's task must exist, or task.get throws NullPointerException. The author's pet is
     * written without a prefix. The task owner's pet is written under the prefix "task", which is
     * skipped for a system task or for an owner who has no pet.
     */
    Map<String, Object> resultView(Map<String, Object> result, Map<String, Object> me, String lastCommentId) {
        Map<String, Object> task = find(tasks, "taskid", (String) result.get("_taskid"));
        Map<String, Object> out = new java.util.LinkedHashMap<>(result);
        putPet(out, pet((String) result.get("petid")), "");
        Map<String, Object> taskPet = petOf(task.get("_owner"));
        if (taskPet != null) putPet(out, taskPet, "task");
        out.put("taskdescription", task.get("taskdescription"));
        out.put("likecount", String.valueOf(set(result, "_likes").size()));
        out.put("islike", me != null && set(result, "_likes").contains(me.get("_owner")));
        out.put("commentlist", page(list(result, "_comments"), "commentid", lastCommentId));
        return out;
    }

    /** A comment notice for the owner of pet "to", and a push of kind 4 to that owner's devices. */
    void note(Map<String, Object> to, int type, String infoid, Map<String, Object> comment, Map<String, Object> from) {
        // The check compares by identity, so no notice is made when the pet being told is the
        // stored row of the commenter's own pet. A null target, such as a pet that no longer
        // exists, is skipped.
        if (to == null || to == from) return;
        notes.add(0, m("type", type, "commentid", comment.get("commentid"), "infoid", infoid, "petid", from.get("petid"),
                "iconurl", from.get("iconurl"), "title", from.get("nickname"), "content", comment.get("commentcontent"),
                "createtime", now(), "isread", false, "_owner", to.get("_owner")));
        server.notifyUser((String) to.get("_owner"), 4);
    }

    /**
     * Only builds the comment. The caller adds it to a _comments list. The reply fields are set
     * only when a pet is replied to.
     */
    Map<String, Object> comment(Map<String, Object> me, String text, Map<String, Object> replyTo) {
        Map<String, Object> c = m("commentid", server.newId(), "commentpetid", me.get("petid"), "commentpetnickname",
                me.get("nickname"), "commentcontent", text);
        if (replyTo != null) {
            c.put("replypetid", replyTo.get("petid"));
            c.put("replypetnickname", replyTo.get("nickname"));
        }
        return c;
    }

    /**
     * One day, in seconds.
     */
    static final long DAY = 86400;

    /** Seconds until this user may set a new task: a day after the last one. */
    long remaining(String who) {
        for (Map<String, Object> t : tasks)
            if (who.equals(t.get("_owner")) && t.get("_time") != null)
                return Math.max(0, DAY - (System.currentTimeMillis() - (Long) t.get("_time")) / 1000);
        return 0;
    }

    /**
     * Names listed here must pass signed(r, "candyworld") before anything else is checked. Other
     * CW names skip that check.
     */
    static final String[] SIGNED = {"CWCreatePet.aspx", "CWLikeFinishTask.aspx", "CWUnLikeFinishTask.aspx", "CWLikeInfo.aspx",
            "CWUnLikeInfo.aspx", "CWCreateUserTask.aspx", "CWPublishFinishTaskComment.aspx", "CWPrivateChat.aspx",
            "CWPublishComments.aspx", "CWFinishTask.aspx"};

    /**
     * Returns null for a name that does not start with CW, for an unknown CW name, and from
     * several routes whose looked-up row is missing. The order is: signature, then login, then the
     * two routes that work without a pet, then the rest, which need the user's pet.
     */
    Object route(String name, Server.Req r) {
        if (!name.startsWith("CW")) return null;
        // This check runs before the login check, so an unsigned call to a signed name gets
        // "verifycode error" even when no user is logged in.
        if (java.util.Arrays.asList(SIGNED).contains(name) && !signed(r, "candyworld")) return fail("verifycode error");
        Map<String, Object> user = r.user;
        if (user == null) return m("ret", "fail", "error", "user not login");
        Map<String, Object> me = petOf(user.get("userid"));
        if (name.equals("CWCreatePet.aspx")) {
            if (me != null) return fail("pet exists");
            // The parameters are read as if r.p never gives null. A nickname needs at least 2
            // characters.
            if (r.p("nickname").length() < 2) return fail("nickname too short");
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric gender or
            // type, and nothing here catches it. The skin colour picks both the icon URL and the
            // image URL.
            pets.add(m("petid", server.newId(), "nickname", r.p("nickname"),
                    "iconurl", "/img/pet" + r.p("skincolor") + ".png", "imageurl", "/img/pet" + r.p("skincolor") + ".png",
                    "gender", Integer.parseInt(r.p("gender")), "experience", 0, "petlat", 0.0, "petlng", 0.0, "petlevel", 1,
                    "taskhint", "说说今天想做的事", "type", Integer.parseInt(r.p("type")), "_owner", user.get("userid")));
            return ok();
        }
        if (name.equals("CWGetPetInfo.aspx")) {
            // An empty petId means the user's own pet. A user without a pet then gets the error
            // reply.
            Map<String, Object> pet = r.p("petId").isEmpty() ? me : pet(r.p("petId"));
            return pet == null ? m("ret", "fail", "error", "get pet info error.") : petView(pet);
        }
        // From here on, every route works for the pet of the logged-in user.
        if (me == null) return m("ret", "fail", "error", "get pet info error.");
        String who = (String) user.get("userid");
        switch (name) {
            case "CWGetUserPublishInfoList.aspx": {
                Map<String, Object> pet = r.p("petid").isEmpty() ? me : pet(r.p("petid"));
                // An empty petid shows the user's own posts.
                return pet == null ? null : petFeed(pet, me, r.p("lastinfoid"));
            }
            case "CWGetNearPublishInfoByPet.aspx": {
                Map<String, Object> pet = pet(r.p("infopetid"));
                return pet == null ? null : petFeed(pet, me, "");
            }
            case "CWGetNearPublishInfoPetList.aspx": {
                // Pets with posts, the asked one first.
                List<Object> out = new ArrayList<>();
                // A pet that is already in the list is not added again. List.contains compares the
                // maps with equals.
                Map<String, Object> first = pet(r.p("firstpetid"));
                if (first != null) out.add(first);
                for (Map<String, Object> i : infos) {
                    Map<String, Object> pet = pet((String) i.get("infopetid"));
                    if (!out.contains(pet)) out.add(pet);
                }
                return m("petlist", out);
            }
            case "CWGetNearMyMapInfoList.aspx": {
                List<Object> feeds = new ArrayList<>();
                // Sends every post with its first page of comments. No position is read from the
                // request.
                for (Map<String, Object> i : infos) feeds.add(feedView(i, me, ""));
                return m("infolist", feeds, "activitylist", activities, "petlist", pets, "treasurelist", treasures);
            }
            case "CWGetPublishInfo.aspx": {
                Map<String, Object> info = find(infos, "infoid", r.p("infoid"));
                // The commentid parameter picks the page of comments.
                return info == null ? null : feedView(info, me, r.p("commentid"));
            }
            case "CWLikeInfo.aspx":
            case "CWUnLikeInfo.aspx": {
                Map<String, Object> info = find(infos, "infoid", r.p("infoid"));
                if (info == null) return fail("info not found");
                // The flag is true only for CWLikeInfo.aspx. Likes are kept per user id, not per
                // pet.
                Server.like(info, who, name.equals("CWLikeInfo.aspx"));
                return ok();
            }
            case "CWDeletePublishInfo.aspx": {
                Map<String, Object> info = find(infos, "infoid", r.p("infoid"));
                // Only the pet that posted the info may delete it. Anyone else gets the same reply
                // as for a missing post.
                if (info == null || !info.get("infopetid").equals(me.get("petid"))) return fail("info not found");
                infos.remove(info);
                return ok();
            }
            case "CWInfoReport.aspx":
                // Only checks that the post exists. Nothing is stored.
                return find(infos, "infoid", r.p("infoid")) == null ? fail("info not found") : ok();
            case "CWPublishComments.aspx": {
                Map<String, Object> info = find(infos, "infoid", r.p("infoid"));
                if (info == null) return fail("info not found");
                if (r.p("content").isEmpty()) return fail("content empty");
                // An empty cid makes a comment on the post itself. Otherwise it is a reply to
                // comment cid, which must belong to this post.
                Map<String, Object> to = r.p("cid").isEmpty() ? null : find(list(info, "_comments"), "commentid", r.p("cid"));
                if (!r.p("cid").isEmpty() && to == null) return fail("comment not found");
                Map<String, Object> replyTo = to == null ? null : pet((String) to.get("commentpetid"));
                Map<String, Object> c = comment(me, r.p("content"), replyTo);
                list(info, "_comments").add(0, c);
                // A top-level comment notifies the post's pet with type 1. A reply notifies the
                // pet that wrote the replied-to comment with type 2.
                note(to == null ? pet((String) info.get("infopetid")) : replyTo, to == null ? 1 : 2, (String) info.get("infoid"), c, me);
                return ok();
            }
            case "CWGetCommentsListII.aspx": {
                List<Map<String, Object>> mine = new ArrayList<>();
                // Notices are filtered by the reader's user id and then paged by commentid.
                for (Map<String, Object> n : notes) if (n.get("_owner").equals(who)) mine.add(n);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> n : page(mine, "commentid", r.p("lastcommentid"))) {
                    // The copy is taken before the flag is set, so a notice shows isread false the
                    // first time it is returned and true after that.
                    out.add(new java.util.LinkedHashMap<>(n));
                    n.put("isread", true);
                }
                return m("commentslist", out);
            }
            case "CWPrivateChat.aspx": {
                Map<String, Object> to = pet(r.p("topetid"));
                // A pet cannot chat with itself. The receiving pet's owner gets a push of kind 3.
                if (to == null || to == me) return fail("pet not found");
                if (r.p("content").isEmpty()) return fail("content empty");
                chats.add(0, m("privatechatid", server.newId(), "content", r.p("content"), "linkurl", "",
                        "createtime", now(), "_from", me.get("petid"), "_to", to.get("petid"), "_read", false));
                server.notifyUser((String) to.get("_owner"), 3);
                return ok();
            }
            case "CWGetPrivateChatPetList.aspx": {
                // One row a partner, newest conversation first.
                List<Map<String, Object>> rows = new ArrayList<>();
                // Chats run newest first, so the first message met for each partner is the latest
                // one, and its text, time and read state fill the row.
                for (Map<String, Object> c : chats) {
                    boolean mine = c.get("_from").equals(me.get("petid"));
                    if (!mine && !c.get("_to").equals(me.get("petid"))) continue;
                    Map<String, Object> other = pet((String) c.get(mine ? "_to" : "_from"));
                    if (find(rows, "petid", (String) other.get("petid")) != null) continue;
                    Map<String, Object> row = m("type", 0);
                    putPet(row, other, "");
                    row.put("lastchatcontent", c.get("content"));
                    row.put("lastchattime", c.get("createtime"));
                    // A message the reader sent counts as read.
                    row.put("isread", mine || (Boolean) c.get("_read"));
                    rows.add(row);
                }
                return m("privatechatpetlist", page(rows, "petid", r.p("lastpetid")));
            }
            // Returns the messages in both directions between the two pets, paged by
            // privatechatid. A "pet" value of 1 marks the reader's side and 2 the other side,
            // which match pet1iconurl and pet2iconurl.
            case "CWGetPrivateChatDetail.aspx": {
                Map<String, Object> other = pet(r.p("petid"));
                if (other == null) return null;
                List<Map<String, Object>> talk = new ArrayList<>();
                for (Map<String, Object> c : chats) {
                    boolean mine = c.get("_from").equals(me.get("petid")) && c.get("_to").equals(other.get("petid"));
                    if (!mine && !(c.get("_to").equals(me.get("petid")) && c.get("_from").equals(other.get("petid")))) continue;
                    // The stored message is marked read before it is copied, so the reply already
                    // shows _read true for incoming messages.
                    if (!mine) c.put("_read", true);
                    Map<String, Object> row = new java.util.LinkedHashMap<>(c);
                    row.put("pet", mine ? 1 : 2);
                    talk.add(row);
                }
                return m("ret", "ok", "pet1iconurl", me.get("iconurl"), "pet2iconurl", other.get("iconurl"),
                        "privatechatlist", page(talk, "privatechatid", r.p("lastprivatechatid")));
            }
            case "CWCreateUserTask.aspx":
                if (r.p("taskdescription").isEmpty()) return fail("content empty");
                // Refused while remaining(who) is above zero, that is, within a day of this user's
                // last task.
                if (remaining(who) > 0) return fail("one task a day");
                tasks.add(0, m("taskid", server.newId(), "taskdescription", r.p("taskdescription"), "createtime", now(),
                        "hasunread", false, "_owner", who, "_time", System.currentTimeMillis()));
                return ok();
            case "CWMyTaskList.aspx": {
                // The system's tasks (no owner) and mine; the next task may be set a day after the last.
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> t : tasks) if (t.get("_owner") == null || t.get("_owner").equals(who)) mine.add(t);
                long remaining = remaining(who);
                // nexttaskgo is true only when no waiting time is left. remaintimelong is in
                // seconds.
                return m("ret", "ok", "tasklist", page(mine, "taskid", r.p("lasttaskid")), "nexttaskgo", remaining == 0,
                        "currenttasktimelong", DAY, "remaintimelong", remaining);
            }
            case "CWTaskResultListII.aspx": {
                List<Map<String, Object>> of = new ArrayList<>();
                // An empty taskid lists the results of all tasks.
                for (Map<String, Object> f : results) if (r.p("taskid").isEmpty() || f.get("_taskid").equals(r.p("taskid"))) of.add(f);
                // The comparator subtracts a's likes from b's, so more likes come first. For a
                // with 5 likes and b with 2, it gives 2 - 5 = -3, which puts a first. List.sort is
                // stable, so ties keep newest-first order.
                if ("like".equals(r.p("ordertype"))) of.sort((a, b) -> set(b, "_likes").size() - set(a, "_likes").size());
                Map<String, Object> task = find(tasks, "taskid", r.p("taskid"));
                // The unread flag is cleared only when the task's owner reads its results.
                if (task != null && who.equals(task.get("_owner"))) task.put("hasunread", false);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> f : page(of, "finishtaskid", r.p("lastfinishtaskid"))) out.add(resultView(f, me, ""));
                return m("finishtasklist", out);
            }
            case "CWFinishTaskDetail.aspx": {
                Map<String, Object> f = find(results, "finishtaskid", r.p("finishtaskid"));
                // The commentid parameter picks the page of comments on the result.
                return f == null ? null : resultView(f, me, r.p("commentid"));
            }
            case "CWLikeFinishTask.aspx":
            case "CWUnLikeFinishTask.aspx": {
                Map<String, Object> f = find(results, "finishtaskid", r.p("finishtaskid"));
                if (f == null) return fail("result not found");
                // The flag is true only for CWLikeFinishTask.aspx.
                Server.like(f, who, name.equals("CWLikeFinishTask.aspx"));
                return ok();
            }
            case "CWFinishTaskReport.aspx":
                return find(results, "finishtaskid", r.p("finishtaskid")) == null ? fail("result not found") : ok();
            case "CWPublishFinishTaskComment.aspx": {
                Map<String, Object> f = find(results, "finishtaskid", r.p("finishtaskid"));
                if (f == null) return fail("result not found");
                if (r.p("content").isEmpty()) return fail("content empty");
                // A comment on a result is never a reply. It notifies the result's pet with type
                // 3.
                Map<String, Object> c = comment(me, r.p("content"), null);
                list(f, "_comments").add(0, c);
                note(pet((String) f.get("petid")), 3, (String) f.get("finishtaskid"), c, me);
                return ok();
            }
            case "CWFinishTask.aspx": {
                // The picture or video is the request body; the rest comes in the query.
                Map<String, Object> task = find(tasks, "taskid", r.p("taskid"));
                if (task == null) return fail("task not found");
                if (r.body.length == 0) return fail("content empty");
                // Only "jpg" counts as a picture, stored with contenttype 1. Any other value is
                // stored as mp4 with contenttype 2, and its thumbnail falls back to the pet's
                // imageurl.
                boolean jpg = "jpg".equals(r.p("contenttype"));
                String url = server.storeImage(r.body, jpg ? "jpg" : "mp4");
                results.add(0, m("finishtaskid", server.newId(), "petid", me.get("petid"), "contenttype", jpg ? 1 : 2,
                        "contenturl", url, "thumbnailimageurl", jpg ? url : me.get("imageurl"), "content", r.p("content"),
                        "createtime", now(), "_taskid", task.get("taskid")));
                // Flags new results for the task's owner unless the owner posted the result, or
                // the task is a system task.
                if (task.get("_owner") != null && !who.equals(task.get("_owner"))) task.put("hasunread", true);
                return ok();
            }
            default:
                return null;
        }
    }
}
