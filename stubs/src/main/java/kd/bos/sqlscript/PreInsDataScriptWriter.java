// Stand-in for the platform's PreInsDataScriptWriter: inserts the rows of a preset-data XML
// (<data><table name="T_X"><row><FID>1</FID><FNUMBER>..</FNUMBER></row></table></data>) into their tables.
package kd.bos.sqlscript;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptWriter {

    public void insertPreInsData(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        NodeList tables = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            NodeList rows = table.getElementsByTagName("row");
            for (int j = 0; j < rows.getLength(); j++) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Node cell = rows.item(j).getFirstChild(); cell != null; cell = cell.getNextSibling()) {
                    if (cell instanceof Element) {
                        columns.add(cell.getNodeName());
                        values.add(cell.getTextContent());
                    }
                }
                String sql = "INSERT INTO " + table.getAttribute("name") + "(" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
                DB.execute(DBRoute.of("sys"), sql, values.toArray());
            }
        }
    }
}
