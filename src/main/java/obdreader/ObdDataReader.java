package obdreader;

import android.content.Context;

import com.norsarex.obd.peroduaOBDPro.OBDadapterService;
import com.norsarex.obd.peroduaOBDPro.PluginReceiver1;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import obd.norsarex.com.perodua.R;

/**
 * Reads pidlistlong2 rows from the ECU: sends each row's mode+PID command, takes the data bytes
 * after the positive reply as A, B, C, D and evaluates the row's formula on them.
 */
public class ObdDataReader {
    /** Set to true to end a read in progress; the next call reads again. */
    public volatile boolean stopReading;

    /**
     * Row 0 of the result holds each PID's unit and row 1 its value as text, column i for rows[i].
     * The "none" row (index equal to the table length) and a reply without data read 0.
     */
    public String[][] readPids(Context context, int[] rows, OutputStream out, InputStream in) throws IOException {
        String[][] table = loadTable(context);
        return read(table, rows, column(table, 2), column(table, 6), out, in);
    }

    /** The same as readPids, over the link the running OBDadapterService holds. */
    public String[][] readValues(Context context, int[] rows, String[] commandCodes, String[] commandUnits) throws IOException {
        OBDadapterService service = OBDadapterService.instance;
        if (service == null)
            throw new IOException("adapter service not running");
        return read(loadTable(context), rows, commandCodes, commandUnits, service.outputStream, service.inputStream);
    }

    /** pidlistlong2, parsed once: the readers ask for it on every pass. */
    private static String[][] pidTable;

    /**
     * Cached for the process after the first call; later calls ignore the context.
     */
    public static synchronized String[][] loadTable(Context context) throws IOException {
        if (pidTable == null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.pidlistlong2)));
            pidTable = PluginReceiver1.PluginService.parseTable(reader, ",");
        }
        return pidTable;
    }

    /** Column n of every row: 2 holds the command, 6 the unit. */
    public static String[] column(String[][] table, int n) {
        // Every row needs at least n + 1 cells.
        String[] cells = new String[table.length];
        for (int i = 0; i < table.length; i++)
            cells[i] = table[i][n];
        return cells;
    }

    private String[][] read(String[][] table, int[] rows, String[] codes, String[] units, OutputStream out, InputStream in) throws IOException {
        // Reset on entry, so a stop set before the call does not skip it.
        stopReading = false;
        String[][] result = new String[2][rows.length];
        for (int i = 0; i < rows.length; i++) {
            // These defaults stand for rows that are skipped, or left unread when the loop stops
            // early.
            result[0][i] = rows[i] < table.length ? units[rows[i]] : "";
            result[1][i] = "0";
        }
        for (int i = 0; i < rows.length && !stopReading && !Thread.currentThread().isInterrupted(); i++) {
            if (rows[i] >= table.length)
                continue;
            try {
                OBDadapterService.sendCommand(codes[rows[i]], out, in);
                result[1][i] = Float.toString((float) evaluate(table[rows[i]][3], codes[rows[i]], OBDadapterService.readResponse(in)));
            } catch (InterruptedIOException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    /** Evaluates the formula on the data bytes that follow the positive reply (mode + 0x40, then the PID); no data gives 0. */
    static double evaluate(String formula, String code, String reply) {
        // Code "010C" gives positive "410C". The code must start with two hex digits.
        String positive = Integer.toHexString(Integer.parseInt(code.substring(0, 2), 16) + 0x40) + code.substring(2);
        // Reply "41 0C 1A F8" becomes "410C1AF8", so A is 26 and B is 248, while C and D stay 0.
        String hex = reply.replaceAll("\\s+", "").toUpperCase();
        int start = hex.indexOf(positive.toUpperCase());
        // At least one data byte, as two hex digits, must follow the positive code.
        if (start < 0 || hex.length() < start + positive.length() + 2)
            return 0;
        double[] bytes = new double[4];
        try {
            // Reads up to four bytes; missing ones stay 0.
            for (int b = 0, at = start + positive.length(); b < 4 && at + 2 <= hex.length(); b++, at += 2)
                bytes[b] = Integer.parseInt(hex.substring(at, at + 2), 16);
        } catch (NumberFormatException e) {
            // the bytes read so far stand; what follows is not data
        }
        return new ExpressionBuilder(formula).variables("A", "B", "C", "D").build()
                .setVariable("A", bytes[0]).setVariable("B", bytes[1])
                .setVariable("C", bytes[2]).setVariable("D", bytes[3]).evaluate();
    }
}
