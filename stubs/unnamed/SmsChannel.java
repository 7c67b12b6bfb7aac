/*
 * Stand-in for the SMS channel of the pay kit that PayCanvas and PayManager drive. It is not the
 * vendor's SDK: it sends nothing. Sending a message is billing, so sendCommand answers "failed"
 * (1) unless a test sets sendResult itself. The per-item "messages sent" counters are kept in RMS
 * record stores named by the channel string.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SmsChannel {
    /** Send results as PayCanvas handles them. */
    public static final int SENT = 0;
    public static final int FAILED = 1;
    public static final int CANCELLED = 2;

    /**
     * Test-only: the answer sendCommand gives. It stays FAILED in the game; only a test's own
     * code may set it to SENT.
     */
    public static int sendResult = FAILED;

    private static String port = "";
    private static String command = "";

    private SmsChannel() {
    }

    public static void setConfig(String port, String command) {
        SmsChannel.port = port;
        SmsChannel.command = command;
    }

    /** Sends nothing; see sendResult. */
    public static int sendCommand() {
        return sendResult;
    }

    public static boolean matchesPort(String text) {
        return port != null && port.equals(text);
    }

    public static boolean matchesCommand(String text) {
        return command != null && command.equals(text);
    }

    /** The stored counter, or 0 when the store does not exist or cannot be read. */
    public static byte readByte(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null && data.length > 0) {
                    return data[0];
                }
            }
        } catch (Exception e) {
            // A missing store reads as 0.
        } finally {
            close(rs);
        }
        return 0;
    }

    public static void saveByte(String store, byte value) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            byte[] data = new byte[]{value};
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, 1);
            } else {
                rs.addRecord(data, 0, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    public static void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
            // Nothing stored yet.
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
