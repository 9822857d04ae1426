/*
 * Part of the backend stand-in (see Server): the small data set it starts with, so that the app
 * shows lists on first start. Art is the placeholder pictures of art/; each folder of ar/ is one
 * AR package, zipped as it is served, and art/target_<id>.png is the picture that recognizes it.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static server.Server.m;
import static server.Server.now;

class Seed {
    static void load(Server s) {
        try {
            for (File f : new File(s.dir, "art").listFiles()) s.files.put(f.getName(), Files.readAllBytes(f.toPath()));
            File[] packages = new File(s.dir, "ar").listFiles(File::isDirectory);
            Arrays.sort(packages);
            for (File p : packages) {
                byte[] zip = Server.zip(p);
                String id = p.getName();
                s.files.put(id + ".zip", zip);
                s.arProducts.add(m("id", id, "name", id, "title", "AR 卡片 " + id, "minsoftversion", "1.0",
                        "newestversion", "1.0", "icon_url", "/img/target_" + id + ".png", "hash", Server.md5(zip),
                        "description", "扫描卡片, 看它动起来", "down_url", "/ar/" + id + ".zip", "updatetype", "0",
                        "_qrcode", "torvovex://ar/" + id));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<String, Object> p : s.arProducts) {
            Map<String, Object> entry = m("entrytype", s.arEntries.isEmpty() ? "openproduct" : "downloadproduct");
            entry.putAll(p);
            s.arEntries.put((String) p.get("id"), entry);
        }
        s.arEntries.put("web", m("entrytype", "openbrowser", "url", "/img/article1.png"));

        String[][] articles = {
                {"1", "会动的卡片", "ar1", "", "ar", "#FFF4E0"},
                {"2", "糖果小铺上新", "", "1", "product", "#E0F4FF"},
                {"3", "周末做手工", "", "", "", "#FFFFFF"}};
        for (String[] a : articles) {
            s.articles.add(m("id", a[0], "imageurl", "/img/article" + a[0] + ".png", "name", a[1], "arproductid", a[2],
                    "sideproductid", a[3], "sideproducturl", "", "typelist", a[4].isEmpty() ? List.of() : List.of(a[4]),
                    "title", a[1], "author", "糖果编辑部", "showcomment", true, "backcolor", a[5],
                    "contentblock", List.of(
                            m("type", "image", "url", "/img/article" + a[0] + ".png", "width", 640, "height", 360),
                            m("type", "content", "words", a[1] + ": 一段正文。", "fontcolor", "#333333", "fontsize", 16,
                                    "backcolor", a[5], "align", "left"))));
        }
        Map<String, Object> editor = m("userid", "1", "nickname", "糖果编辑部", "headimageurl", "/img/user1.png");
        s.users.put("1", editor);
        s.comments.add(m("cid", "11", "nickname", "糖果编辑部", "headimgurl", "/img/user1.png", "createtime", now(),
                "content", "欢迎留言!", "cc_list", new ArrayList<Map<String, Object>>(), "userid", "1", "articleid", "1"));

        s.products.add(m("pid", "1", "title", "彩虹糖", "subtitle", "七种颜色", "badge", true, "coverurl", "/img/product1.png",
                "arproductid", "ar1", "description", "彩虹糖, 附一张 AR 卡片", "contentblock", List.of(
                        m("type", "image", "url", "/img/product1.png", "width", 640, "height", 360),
                        m("type", "content", "words", "每包附一张会动的卡片。", "fontcolor", "#333333", "fontsize", 16,
                                "backcolor", "#FFFFFF", "align", "left"))));
        s.products.add(m("pid", "2", "title", "棉花糖", "subtitle", "软软的", "badge", false, "coverurl", "/img/product2.png",
                "arproductid", "", "description", "棉花糖", "contentblock", List.of(
                        m("type", "image", "url", "/img/product2.png", "width", 640, "height", 360),
                        m("type", "content", "words", "软软的棉花糖。", "fontcolor", "#333333", "fontsize", 16,
                                "backcolor", "#FFFFFF", "align", "left"))));

        s.barrages.put("ar1", new ArrayList<>(List.of(m("content", "好可爱", "fontcolor", "#FFFFFF", "fontsize", 16))));
        s.notices.add(m("smid", "21", "title", "欢迎", "content", "欢迎来到糖果世界", "createtime", now(),
                "imageurl", "/img/notice1.png", "entrytype", "openimage", "linkurl", "/img/notice1.png"));

        CandyWorld w = s.candyWorld;
        s.users.put("2", m("userid", "2", "nickname", "小豆", "headimageurl", "/img/user1.png"));
        w.pets.add(m("petid", "31", "nickname", "糖糖", "iconurl", "/img/pet1.png", "imageurl", "/img/pet1.png", "gender", 2,
                "experience", 20, "petlat", 31.23, "petlng", 121.47, "petlevel", 2, "taskhint", "说说今天想做的事", "type", 1, "_owner", "1"));
        w.pets.add(m("petid", "32", "nickname", "豆豆", "iconurl", "/img/pet2.png", "imageurl", "/img/pet2.png", "gender", 1,
                "experience", 5, "petlat", 31.24, "petlng", 121.48, "petlevel", 1, "taskhint", "说说今天想做的事", "type", 2, "_owner", "2"));
        w.infos.add(m("infoid", "41", "infopetid", "31", "infotime", now(), "infoaddress", "公园", "infocontent", "今天天气真好",
                "infoimageurl", "/img/article3.png", "infolat", 31.23, "infolng", 121.47));
        w.infos.add(m("infoid", "42", "infopetid", "32", "infotime", now(), "infoaddress", "家里", "infocontent", "我在搭积木",
                "infoimageurl", "/img/article2.png", "infolat", 31.24, "infolng", 121.48));
        s.users.put("3", m("userid", "3", "nickname", "小米", "headimageurl", "/img/user1.png", "_mobile", "13800000003"));
        w.pets.add(m("petid", "33", "nickname", "米米", "iconurl", "/img/pet3.png", "imageurl", "/img/pet3.png", "gender", 2,
                "experience", 0, "petlat", 31.22, "petlng", 121.46, "petlevel", 1, "taskhint", "说说今天想做的事", "type", 1, "_owner", "3"));
        w.infos.add(m("infoid", "43", "infopetid", "33", "infotime", now(), "infoaddress", "草地", "infocontent", "我在晒太阳",
                "infoimageurl", "/img/article1.png", "infolat", 31.22, "infolng", 121.46));
        w.tasks.add(m("taskid", "51", "taskdescription", "拍一张今天的天空", "createtime", now(), "hasunread", false));
        w.tasks.add(m("taskid", "52", "taskdescription", "给朋友画一幅画", "createtime", now(), "hasunread", false, "_owner", "1"));
        w.results.add(m("finishtaskid", "61", "petid", "32", "contenttype", 1, "contenturl", "/img/article2.png",
                "thumbnailimageurl", "/img/article2.png", "content", "画好啦", "createtime", now(), "_taskid", "52"));
        w.activities.add(m("pageurl", "/img/notice1.png", "iconurl", "/img/activity.png", "activitylat", 31.235, "activitylng", 121.475));
        w.treasures.add(m("imageurl", "/img/treasure.png", "content", "一颗糖果", "treasurelat", 31.232, "treasurelng", 121.472));
        s.nextId = 100;
    }
}
