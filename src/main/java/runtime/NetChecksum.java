package runtime;

/**
 * Internet checksums (RFC 1071) of the packets the tunnel writes: the IPv4 header checksum (RFC 791)
 * and the TCP checksum over the pseudo-header and segment (RFC 793). Each is computed with its
 * checksum field still zero and returned as the 16-bit value to store there.
 */
public final class NetChecksum {

    private NetChecksum() {
    }

    /**
     * Over a header whose checksum is already filled in, the result is 0, which is how the tests
     * check written packets.
     */
    public static int ipChecksum(byte[] header) {
        return complement(sum(header, 0));
    }

    public static int tcpChecksum(String srcIp, String dstIp, byte[] segment) {
        byte[] pseudoHeader = new byte[12];
        putAddress(pseudoHeader, 0, srcIp);
        putAddress(pseudoHeader, 4, dstIp);
        pseudoHeader[9] = 6;  // TCP
        // Byte 8 stays zero. Bytes 10 and 11 carry the TCP length, header plus data.
        pseudoHeader[10] = (byte) (segment.length >> 8);
        pseudoHeader[11] = (byte) (segment.length & 0xFF);
        // The pseudo-header's sum is the starting value, so one fold covers both.
        return complement(sum(segment, sum(pseudoHeader, 0)));
    }

    /**
     * Adds big-endian 16-bit words with no folding. The long keeps the carries, e.g. 0xFFFF +
     * 0x0001 = 0x10000.
     */
    private static long sum(byte[] data, long sum) {
        for (int i = 0; i < data.length; i += 2) {
            int low = i + 1 < data.length ? data[i + 1] & 0xFF : 0;  // an odd length is padded with zero
            sum += ((data[i] & 0xFF) << 8) | low;
        }
        return sum;
    }

    private static int complement(long sum) {
        // Folds carries back in until 16 bits remain: 0x10000 becomes 0x0001, whose complement is
        // 0xFFFE.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    private static void putAddress(byte[] target, int offset, String ip) {
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) Integer.parseInt(parts[i]);
        }
    }
}
