/*
 * Converts one fixed-layout, big-endian binary record to and from an object with public fields,
 * using DataInputStream and DataOutputStream. The layout is six longs (time, a packed id, a test
 * id, lHighIP, lLowIP and the index), then five ints, two shorts and two trailing bytes: 74 bytes
 * in all, or 66 when the version-1 layout omits the test id. fromBytes and toBytes must keep the
 * same field order, so a new field has to be added at the same position in both. toBytes always
 * writes the test id, so its output has the version-2 layout.
 */
package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MasterFileRecord {
    public long lTime;
    public long lRecordId;
    /**
     * Taken from the top 16 bits of the packed id, and toBytes writes back only its low 16 bits.
     */
    public int nServerId;
    public long lTestId;
    public long lHighIP;
    public long lLowIP;
    public long lIndex;
    public int nHostName;
    public int nIsp;
    public int nSid;
    public int nTestSpecId;
    public int nReserved;
    public short nTestTo;
    public short nPluginId;
    /**
     * toBytes needs at least two bytes here and writes only cc[0] and cc[1].
     */
    public byte[] cc;

    /**
     * Reads one record starting at nOffset and ignores any bytes after it. With nVersion below 2
     * no test id is read and lTestId stays 0. Any failure, such as too few bytes causing an
     * EOFException, prints the stack trace and returns null, so callers must check for null.
     */
    public static MasterFileRecord fromBytes(byte[] bytes,
            int nOffset,
            int nVersion) {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(bytes,
                        nOffset, bytes.length - nOffset));

            MasterFileRecord record = new MasterFileRecord();

            record.lTime = dis.readLong();

            // upper 16 bits hold the server id, lower 48 bits the record id
            long lId = dis.readLong();
            // Example: a stored id of 0x0003000000000005 gives lRecordId 5 and nServerId 3.
            record.lRecordId = lId & 0xffffffffffffL;
            record.nServerId = (int) ((lId & 0xffff000000000000L) >> 48);

            if (nVersion >= 2) {
                record.lTestId = dis.readLong();
            }

            record.lHighIP = dis.readLong();
            record.lLowIP = dis.readLong();
            record.lIndex = dis.readLong();

            record.nHostName = dis.readInt();
            record.nIsp = dis.readInt();
            record.nSid = dis.readInt();
            record.nTestSpecId = dis.readInt();
            record.nReserved = dis.readInt();
            record.nTestTo = dis.readShort();
            record.nPluginId = dis.readShort();
            record.cc = new byte[] { dis.readByte(), dis.readByte() };

            return record;
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
                ;
            }
        }
    }

    /**
     * Returns null instead of a partial array on any exception, for example when cc holds fewer
     * than two bytes.
     */
    public static byte[] toBytes(MasterFileRecord record) {
        DataOutputStream dos = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Packs the id the inverse way that fromBytes unpacks it: server id 3 and record id 5
            // become 0x0003000000000005, and any bits of lRecordId above bit 47 are dropped.
            long lId = (0xffffL & (long) record.nServerId) << 48 |
                (0xffffffffffffL & record.lRecordId);

            dos.writeLong(record.lTime);
            dos.writeLong(lId);
            dos.writeLong(record.lTestId);
            dos.writeLong(record.lHighIP);
            dos.writeLong(record.lLowIP);
            dos.writeLong(record.lIndex);

            dos.writeInt(record.nHostName);
            dos.writeInt(record.nIsp);
            dos.writeInt(record.nSid);
            dos.writeInt(record.nTestSpecId);
            dos.writeInt(record.nReserved);
            dos.writeShort(record.nTestTo);
            dos.writeShort(record.nPluginId);
            dos.writeByte(record.cc[0]);
            dos.writeByte(record.cc[1]);

            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dos.close();
            } catch (Exception ex) {
                ;
            }
        }
    }
}
