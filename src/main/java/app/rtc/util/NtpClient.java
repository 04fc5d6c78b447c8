/*
 * Makes one SNTP request over UDP port 123 and turns the server's timestamps into a corrected
 * epoch time. It stores that time together with the elapsedRealtime reading at reception, so
 * callers can extrapolate from it later. The getters only carry meaning after query has returned
 * true; a failed query leaves both fields as they were, initially 0.
 */
package app.rtc.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

    public long correctedTime;
    public long receivedAt;

    /**
     * seconds between Jan 1, 1900 and Jan 1, 1970
     */
    private static final long GAP = 2208988800L;

    /**
     * @param server host, such like "pool.ntp.org"
     * @param timeout socket timeout in milliseconds
     * @return if server returns
     */
    public boolean query(String server, int timeout) {
        // The socket is closed in finally on every path, including failures.
        DatagramSocket socket = null;
        try{
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(server);
            byte[] buf = new byte[48];
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

            byte v = 3;
            byte mode = 3;
            // The first byte packs version 3 into bits 3 to 5 and mode 3 into the low bits: 3 << 3
            // | 3 = 27 (0x1B).
            byte flags = (byte)((byte)(v) << 3 | (mode));
            buf[0] = flags;
            long sendTime = System.currentTimeMillis();
            // The monotonic clock measures the round trip, so wall-clock changes during the
            // request do not skew it.
            long sendTimeRef = SystemClock.elapsedRealtime();
            writeTimestamp(buf, 40, sendTime);
            socket.send(packet);

            // The response is read into the same buffer, overwriting the request bytes.
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);
            long receiveTimeRef = SystemClock.elapsedRealtime();
            // This is the local wall-clock time at reception, derived from sendTime plus the
            // monotonic elapsed time.
            long receivedTime = sendTime + (receiveTimeRef - sendTimeRef);

            long originateTime = readTimestamp(buf, 24);
            long receiveTime = readTimestamp(buf, 32);
            long transmitTime = readTimestamp(buf, 40);
            // Offset = ((T2 − T1) + (T3 − T4)) / 2. With T1=1000, T2=1600, T3=1610 and T4=1210,
            // the offset is (600 + 400) / 2 = 500, so the corrected time is 1210 + 500 = 1710.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - receivedTime)) / 2;

            this.correctedTime = receivedTime + clockOffset;
            this.receivedAt = receiveTimeRef;

            return true;
        }catch (Exception e){
            return false;
        }finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    /**
     * Reads four bytes as a big-endian unsigned 32-bit value. Each negative byte is mapped to
     * 128..255; for example, byte -16 becomes (-16 & 127) + 128 = 240.
     */
    public final long readInt32(byte[] buf, int i) {
        int b1 = buf[i];
        int b2 = buf[i + 1];
        int b3 = buf[i + 2];
        int b4 = buf[i + 3];
        if ((b1 & 128) == 128) {
            b1 = (b1 & 127) + 128;
        }
        if ((b2 & 128) == 128) {
            b2 = (b2 & 127) + 128;
        }
        if ((b3 & 128) == 128) {
            b3 = (b3 & 127) + 128;
        }
        if ((b4 & 128) == 128) {
            b4 = (b4 & 127) + 128;
        }
        return ((long)b1)<<24 | (long)(b2<<16) | b3<<8 | b4;
    }

    public final long readTimestamp(byte[] buf, int i) {
        long seconds = readInt32(buf, i);
        long fraction = readInt32(buf, i + 4);
        // Converts seconds since 1900 to Unix milliseconds and scales the 32-bit fraction to
        // milliseconds; for example, a fraction of 0x80000000 adds 500 ms.
        return (seconds - GAP) * 1000 + (fraction * 1000) / 0x100000000L;
    }

    /**
     * Inverse of readTimestamp, written big-endian into eight bytes. For time = 1234, seconds is 1
     * + GAP, the millisecond part is 234, and the fraction is 234 × 2^32 / 1000. The lowest
     * fraction byte is filled with a random value.
     */
    public final void writeTimestamp(byte[] buf, int i, long time) {
        long seconds = time / 1000;
        long milliseconds = time - seconds * 1000;
        seconds += GAP;

        buf[i++] = (byte)(seconds >> 24);
        buf[i++] = (byte)(seconds >> 16);
        buf[i++] = (byte)(seconds >> 8);
        buf[i++] = (byte)(seconds >> 0);
        long fraction = (milliseconds * 0x100000000L / 1000);
        buf[i++] = (byte)(fraction >> 24);
        buf[i++] = (byte)(fraction >> 16);
        buf[i++] = (byte)(fraction >> 8);
        buf[i++] = (byte)(Math.random() * 255.0);
    }

    public long getCorrectedTime() {
        return correctedTime;
    }
}
