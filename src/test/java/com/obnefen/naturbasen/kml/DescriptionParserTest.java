/*
 * Each case wraps an HTML body in a minimal page, parses it as an Area description, and joins the
 * seven callback values with '|'. One string then shows every field, nulls included.
 */
package com.obnefen.naturbasen.kml;

import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.AreaType;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The area description (KML's HTML table) read as label and value cells. */
public class DescriptionParserTest {

    static String parse(String body) {
        Area area = new Area(1, "", Collections.emptyList(), AreaType.EF_HABITAT,
                "<html><head><meta charset=UTF-8><title>x</title></head>" + body + "</html>");
        return new DescriptionParser().parseDescription(area, (objekt, navn, beken, site, fred, fredt, form) ->
                objekt + "|" + navn + "|" + beken + "|" + site + "|" + fred + "|" + fredt + "|" + form);
    }

    @Test
    public void theCellAfterEachLabelIsItsTrimmedValueAndMissingLabelsGiveNull() {
        // Text inside <b> joins its cell's value, and surrounding spaces are trimmed. Areal is no
        // known label and is skipped.
        assertEquals("Mols Bjerge|null|null|H186|null|null|null", parse("<body style=\"margin:0px\"><table border=\"1\">"
                + "<tr><td>Objektnavn</td><td> Mols <b>Bjerge</b> </td></tr><tr><td>Areal</td><td>12</td></tr>"
                + "<tr><td>Site_nr</td><td>H186</td></tr></table></body>"));
        // Several label and value pairs may share a row. The later cell " navn" leaves navn at
        // Thy.
        assertEquals("null|Thy|Hanstholm|null|Hanstholm|Naturfredning|Natur- og vildtreservat", parse("<body><table>"
                + "<tr><td>navn</td><td>Thy</td><td>Beken_navn</td><td>Hanstholm</td><td>Fred_navn</td><td>Hanstholm</td></tr>"
                + "<tr><td>Fred_tnavn</td><td>Naturfredning</td><td> navn</td><td>x</td><td>Beken_form</td>"
                + "<td>Natur- og vildtreservat</td></tr></table></body>"));
    }

    @Test
    public void aBodyThatIsNoXmlGivesAnEmptyText() {
        // The unclosed td cells make the page invalid XML, which gives an empty string rather than
        // a line of nulls.
        assertEquals("", parse("<body><table><tr><td>navn<td>Thy</tr></table></body>"));
    }
}
