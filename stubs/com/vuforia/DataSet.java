// Stand-in for the Vuforia engine (not available): reads the target names and sizes of a dataset
// XML file; the recognition data beside it is not read.
package com.vuforia;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet {
    final Map<String, ObjectTarget> targets = new LinkedHashMap<>();
    boolean active;

    /** storageType 2 is an absolute path. */
    public boolean load(String path, int storageType) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (!element.hasAttribute("name") || !element.hasAttribute("size"))
                    continue;
                String[] size = element.getAttribute("size").trim().split("\\s+");
                float width = Float.parseFloat(size[0]);
                float height = size.length > 1 ? Float.parseFloat(size[1]) : width;
                String name = element.getAttribute("name");
                targets.put(name, new ObjectTarget(name, new Vec3F(width, height, 0)));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isActive() {
        return active;
    }
}
