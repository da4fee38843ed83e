// Part of the Xtream stand-in (XtreamRoutes): the movie and episode files behind /movie/… and
// /series/… in the container their extension names, MP4 or Matroska, as long as the title's
// `minutes`. No pictures: one AAC-LC track (8 kHz mono) of silent frames, seekable (MP4's sample
// table, Matroska's cues), so that a player prepares, knows the duration and can resume.
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class VodFiles {

    private static final int RATE = 8000;
    private static final int FRAME_SAMPLES = 1024;
    private static final int FRAME_MS = FRAME_SAMPLES * 1000 / RATE;
    /** AudioSpecificConfig: AAC-LC (2), 8 kHz (index 11), one channel. */
    private static final byte[] ASC = {0x15, (byte) 0x88};
    /** One silent raw AAC frame: a single channel element with no bands (global gain 0), then END. */
    private static final byte[] SILENT = {0x00, 0x00, 0x00, 0x07};

    private VodFiles() {}

    static byte[] mp4(int seconds) {
        int frames = frames(seconds);
        long durationMs = seconds * 1000L;
        byte[] esds = box("esds", u32(0), descriptor(3, u16(1), new byte[]{0},
                descriptor(4, new byte[]{0x40, 0x15, 0, 0, 0}, u32(0), u32(0), descriptor(5, ASC)),
                descriptor(6, new byte[]{2})));
        byte[] mp4a = box("mp4a", new byte[6], u16(1), new byte[8], u16(1), u16(16), u16(0), u16(0), u32(RATE << 16), esds);
        byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2mp41"));
        // The sample data follows moov, whose size does not depend on the chunk offset's value.
        int moovSize = moov(durationMs, frames, mp4a, 0).length;
        byte[] moov = moov(durationMs, frames, mp4a, ftyp.length + moovSize + 8);
        byte[] data = new byte[frames * SILENT.length];
        for (int i = 0; i < frames; i++) System.arraycopy(SILENT, 0, data, i * SILENT.length, SILENT.length);
        return cat(ftyp, moov, box("mdat", data));
    }

    private static byte[] moov(long durationMs, int frames, byte[] mp4a, int dataOffset) {
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32((int) durationMs), u32(0x10000), u16(0x100),
                new byte[10], matrix, new byte[24], u32(2));
        byte[] tkhd = box("tkhd", u32(3), u32(0), u32(0), u32(1), u32(0), u32((int) durationMs), new byte[8],
                u16(0), u16(0), u16(0x100), u16(0), matrix, u32(0), u32(0));
        byte[] mdhd = box("mdhd", u32(0), u32(0), u32(0), u32(RATE), u32(frames * FRAME_SAMPLES), u16(0x55C4), u16(0));
        byte[] hdlr = box("hdlr", u32(0), u32(0), ascii("soun"), new byte[12], ascii("SoundHandler\0"));
        byte[] stbl = box("stbl",
                box("stsd", u32(0), u32(1), mp4a),
                box("stts", u32(0), u32(1), u32(frames), u32(FRAME_SAMPLES)),
                box("stsc", u32(0), u32(1), u32(1), u32(frames), u32(1)),
                box("stsz", u32(0), u32(SILENT.length), u32(frames)),
                box("stco", u32(0), u32(1), u32(dataOffset)));
        byte[] minf = box("minf", box("smhd", u32(0), u32(0)),
                box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1)))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    static byte[] mkv(int seconds) {
        int frames = frames(seconds);
        int perCluster = 30_000 / FRAME_MS;
        byte[] ebml = element(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                element(0x4282, ascii("matroska")), uint(0x4287, 4), uint(0x4285, 2));
        byte[] info = element(0x1549A966, uint(0x2AD7B1, 1_000_000),
                element(0x4489, ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array()));
        byte[] tracks = element(0x1654AE6B, element(0xAE, uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 2),
                element(0x86, ascii("A_AAC")), element(0x63A2, ASC),
                element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(RATE).array()), uint(0x9F, 1))));
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        List<long[]> cuePoints = new ArrayList<>();
        // A cluster holds 30 s (a block's time is 16 bits of ms from its cluster's); a cue points at each.
        for (int first = 0; first < frames; first += perCluster) {
            long startMs = (long) first * FRAME_MS;
            cuePoints.add(new long[]{startMs, clusters.size()});
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            blocks.writeBytes(uint(0xE7, startMs));
            for (int i = first; i < Math.min(frames, first + perCluster); i++) {
                int relative = (i - first) * FRAME_MS;
                blocks.writeBytes(element(0xA3, new byte[]{(byte) 0x81, (byte) (relative >> 8), (byte) relative, (byte) 0x80}, SILENT));
            }
            clusters.writeBytes(element(0x1F43B675, blocks.toByteArray()));
        }
        // Cluster positions count from the segment's data, where info, tracks and the cues come first.
        byte[] head = cat(info, tracks);
        byte[] cues = cues(cuePoints, head.length + cues(cuePoints, 0).length);
        return cat(ebml, element(0x18538067, head, cues, clusters.toByteArray()));
    }

    private static byte[] cues(List<long[]> points, long shift) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long[] p : points) out.writeBytes(element(0xBB, uint(0xB3, p[0]), element(0xB7, uint(0xF7, 1), uint(0xF1, shift + p[1]))));
        return element(0x1C53BB6B, out.toByteArray());
    }

    /** Frames enough to fill the duration (the last one may run past it). */
    private static int frames(int seconds) {
        return Math.max(1, (seconds * 1000 + FRAME_MS - 1) / FRAME_MS);
    }

    // ---- MP4 boxes ----

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(u32(body.length + 8), ascii(type), body);
    }

    /** An MPEG-4 descriptor: tag, a one-byte size (these are all short), body. */
    private static byte[] descriptor(int tag, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    // ---- EBML (Matroska) elements ----

    /** An element with an eight-byte size: the cues' length does not depend on the positions they hold. */
    private static byte[] element(int id, byte[]... parts) {
        byte[] body = cat(parts);
        int idLength = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        return cat(Arrays.copyOfRange(u32(id), 4 - idLength, 4), ByteBuffer.allocate(8).putLong(0x0100000000000000L | body.length).array(), body);
    }

    private static byte[] uint(int id, long value) {
        return element(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    // ---- bytes ----

    private static byte[] u32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
