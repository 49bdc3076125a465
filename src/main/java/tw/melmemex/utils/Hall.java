/*
 * Parses an XML file into a list of halls, each holding an ID, a scale factor and its booths as
 * pairs of the booth's "exhibitors" attribute and a booth with a number and a polygon of X/Y
 * vertices. parseHalls walks the Hall elements, then the B elements inside each hall, then the V
 * elements inside each booth, building the objects as it goes. A parser setup, XML or I/O failure
 * is printed and gives a null result instead of a partial list.
 */
package tw.melmemex.utils;

import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Hall {
    public String hallId;
    public Float scale;
    /**
     * Each pair's first item is the booth's "exhibitors" attribute, and its second is the parsed
     * booth.
     */
    public List<Pair<String, Booth>> booths;

    static public class Booth {
        public String boothNo;
        /**
         * Each entry is a two-element array {x, y}, kept in the order the V elements appear.
         */
        public List<float[]> vertices;
    }

    public static List<Hall> parseHalls(File file) {

        Document doc = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(file);

            doc.getDocumentElement().normalize();

            NodeList halls = doc.getElementsByTagName("Hall");
            List<Hall> hallsList = new ArrayList<>();
            // getElementsByTagName searches all descendants, so a Hall element at any depth is
            // included.
            for (int temp = 0; temp < halls.getLength(); temp++) {

                Node nNode = halls.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element e = (Element) nNode;
                    String hallID = e.getAttribute("ID");
                    // Float.valueOf throws NumberFormatException for a missing or non-numeric
                    // scale. That exception is not among those caught below, so it leaves
                    // parseHalls instead of producing null.
                    Float scale = Float.valueOf(e.getAttribute("scale"));
                    List<Pair<String, Booth>> boothsList = new ArrayList<>();

                    Hall hall = new Hall();
                    hall.hallId = hallID;
                    hall.scale = scale;
                    hall.booths = boothsList;

                    // The hall is added before its booths are read; because hall.booths is the
                    // same list object, booths added later still appear in it.
                    hallsList.add(hall);

                    // The search starts from this hall's element, so each hall gets only the
                    // booths nested inside it.
                    NodeList boothList = e.getElementsByTagName("B");

                    for (int m = 0; m < boothList.getLength(); m++) {
                        Node booth = boothList.item(m);

                        if (booth.getNodeType() == Node.ELEMENT_NODE) {
                            Element boothElement = (Element) booth;
                            String group = boothElement.getAttribute("exhibitors");
                            String boothNo = boothElement.getAttribute("boothNo");

                            NodeList vertexNodes = boothElement.getElementsByTagName("V");

                            List<float[]> vertices = new ArrayList<>();
                            for (int c = 0; c < vertexNodes.getLength(); c++) {
                                Node ver = vertexNodes.item(c);
                                if (ver.getNodeType() == Node.ELEMENT_NODE) {
                                    Element vertexElement = (Element) ver;
                                    float x = Float.valueOf(vertexElement.getAttribute("X"));
                                    float y = Float.valueOf(vertexElement.getAttribute("Y"));

                                    float[] v = new float[]{x, y};
                                    vertices.add(v);
                                }

                            }  //end of vertexNodes

                            Booth parsedBooth = new Booth();
                            parsedBooth.boothNo = boothNo;
                            parsedBooth.vertices = vertices;

                            // Booths with the same number or group are kept as separate pairs;
                            // nothing is merged.
                            boothsList.add(new Pair<>(group, parsedBooth));

                        }

                    } // end of booth list
                }
            }

            return hallsList;
        } catch (ParserConfigurationException | SAXException | IOException e1) {
            e1.printStackTrace();
        }

        // Reached only after a caught exception, so callers must handle null.
        return null;
    }
}
