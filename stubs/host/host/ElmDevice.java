// Stand-in for a device: the Bluetooth ELM327 adapter and the car's ECU behind it. It answers each
// socket the app opens to its address by the protocol's rules, from state that the run or test
// sets (PID data bytes, stored fault codes, output states); replies have no echo and no spaces.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ElmDevice {
    /** Raw data bytes (hex) of each mode-01 PID, keyed by the PID in upper-case hex. */
    public final Map<String, String> pidData = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Stored fault codes, e.g. P0133. */
    public final List<String> storedCodes = Collections.synchronizedList(new ArrayList<>());
    /** The byte each 22 XXYY read answers, keyed by XXYY; 00 when unset. */
    public final Map<String, String> identifierData = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The state of each output that a 30 request set, keyed by its identifier. */
    public final Map<String, String> outputs = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Whether the ECU refuses to open a session (service 10): conditions not correct (22). */
    public volatile boolean sessionsRefused;
    /** Every request received, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<OutputStream> links = Collections.synchronizedList(new ArrayList<>());

    /** Serves one link: reads commands ending in a carriage return and writes each reply with the prompt. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        links.add(toApp);
        Thread thread = new Thread(() -> {
            StringBuilder command = new StringBuilder();
            while (links.contains(toApp)) {
                int c;
                try {
                    c = fromApp.read();
                } catch (IOException e) {
                    // the app's last writer thread has ended; a new one may write later
                    pause(10);
                    continue;
                }
                if (c < 0)
                    break;
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                byte[] reply = (answer(command.toString().trim()) + "\r\r>").getBytes();
                command.setLength(0);
                pause(20);
                while (links.contains(toApp)) {
                    try {
                        toApp.write(reply);
                        toApp.flush();
                        break;
                    } catch (IOException e) {
                        // the app's last reader thread has ended: the reply waits, as in a socket, for the next reader
                        if (!String.valueOf(e.getMessage()).contains("Read end dead"))
                            break;
                        pause(10);
                    }
                }
            }
            // the app closed its end: its pending reads end too, as on a closed socket
            links.remove(toApp);
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
        }, "elm327");
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends every link, as a device that goes out of range. */
    public void dropLinks() {
        for (OutputStream link : new ArrayList<>(links)) {
            links.remove(link);
            try {
                link.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public String answer(String request) {
        String command = request.replace(" ", "").toUpperCase();
        log.add(command);
        if (command.startsWith("AT"))
            return command.equals("ATZ") ? "ELM327 v1.5" : "OK";
        if (command.isEmpty() || command.length() % 2 != 0 || !command.matches("[0-9A-F]+"))
            return "?";
        String sid = command.substring(0, 2);
        String data = command.substring(2);
        switch (sid) {
            case "01":
                if (data.equals("00"))
                    return "4100" + supportedPids();
                String bytes = pidData.get(data);
                return bytes == null ? "NO DATA" : "41" + data + bytes;
            case "03":
                return "43" + codeBytes(false);
            case "18":
                return "58" + String.format("%02X", storedCodes.size()) + codeBytes(true);
            case "04":
            case "14":
                storedCodes.clear();
                return (sid.equals("04") ? "44" : "54");
            case "10":
                return sessionsRefused ? "7F1022" : "50" + data;
            case "20":
                return "60";
            case "22":
                if (data.length() == 4)
                    return "62" + data + identifierData.getOrDefault(data, "00");
                break;
            case "30":
                if (data.length() >= 2) {
                    outputs.put(data.substring(0, 2), data.substring(2));
                    return "70" + data;
                }
                break;
        }
        return "7F" + sid + "11";
    }

    /** Bitmap of the mode-01 PIDs 01..20 that hold data. */
    private String supportedPids() {
        long bits = 0;
        for (String pid : pidData.keySet()) {
            int n = Integer.parseInt(pid, 16);
            if (n >= 1 && n <= 32)
                bits |= 1L << (32 - n);
        }
        return String.format("%08X", bits);
    }

    /** Two bytes per stored code by the standard letter bits (P 00, C 01, B 10, U 11), with a status byte when asked. */
    private String codeBytes(boolean withStatus) {
        StringBuilder out = new StringBuilder();
        for (String code : new ArrayList<>(storedCodes)) {
            int first = ("PCBU".indexOf(Character.toUpperCase(code.charAt(0))) << 6) | Integer.parseInt(code.substring(1, 3), 16);
            out.append(String.format("%02X", first)).append(code.substring(3, 5).toUpperCase());
            if (withStatus)
                out.append("20");
        }
        return out.toString();
    }
}
