/*
 * Checks how PluginReceiver1.PluginService splits fields and parses tables: quoted fields, empty
 * fields, comment lines, one-field lines and short rows.
 */
package com.norsarex.obd.peroduaOBDPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

/** The first commit's table parsing that the PID lists rest on. */
public class PidTableTest {
    @Test
    public void quotedFieldsKeepTheirDelimitersAndEmptyFieldsStay() {
        // The quoted b,c stays one field without its quotes, and two fields are kept even though
        // they are empty: the one between two commas and the one after the last comma.
        assertArrayEquals(new Object[]{"a", "b,c", "", "d", ""},
                PluginReceiver1.PluginService.splitFields("a,\"b,c\",,d,", ",").toArray());
        assertArrayEquals(new Object[]{"", "x"}, PluginReceiver1.PluginService.splitFields(",x", ",").toArray());
    }

    @Test
    public void commentsAndShortLinesAreSkippedAndShortRowsPadded() throws IOException {
        // The # line and the one-field ab line are dropped, and the three-field row is padded with
        // "" to four fields.
        String[][] table = PluginReceiver1.PluginService.parseTable(new BufferedReader(new StringReader(
                "# name,unit\nEngine speed,RPM,010C\nab\nLoad,%,0104,A\n")), ",");
        assertEquals(2, table.length);
        assertArrayEquals(new String[]{"Engine speed", "RPM", "010C", ""}, table[0]);
        assertArrayEquals(new String[]{"Load", "%", "0104", "A"}, table[1]);
    }
}
