// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quicktime.qd.QDRect;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.AudioMediaHandler;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaHandler;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.UserData;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCoder;

/**
 * Reads what a movie needs from its file: the header atoms of a QuickTime/ISO file (mvhd; per
 * trak tkhd, mdhd, hdlr, stsd, stsz, stco/co64; text items of udta), the frame headers of an MPEG
 * audio file, or the media elements of a SMIL file; and makes up the streamed movie of an rtsp URL.
 */
final class MovieReader {
    private static final int MOOV = 0x6D6F6F76, TRAK = 0x7472616B, MDIA = 0x6D646961, MINF = 0x6D696E66,
            STBL = 0x7374626C, UDTA = 0x75647461, MVHD = 0x6D766864, TKHD = 0x746B6864, MDHD = 0x6D646864,
            HDLR = 0x68646C72, DHLR = 0x64686C72, STSD = 0x73747364, STSZ = 0x7374737A, STCO = 0x7374636F,
            CO64 = 0x636F3634, VIDE = 0x76696465, SOUN = 0x736F756E, TMCD = 0x746D6364, STRM = 0x7374726D;
    private static final int SMIL_SCALE = 600, STREAM_SCALE = 600;
    /** MPEG audio bit rates in kbit/s for bit-rate indices 1 to 14. */
    private static final int[][] BIT_RATES = {
            { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG-1 layer I
            { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG-1 layer II
            { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG-1 layer III
            { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG-2 and 2.5 layer I
            { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } }; // MPEG-2 and 2.5 layers II, III

    /** What one trak holds. */
    private static final class Raw {
        int type, format, width, height, layer, mediaScale = 1, samples, tcFlags, tcScale, tcFrameDuration, tcFrames, tcFirstFrame;
        long duration, mediaDuration, chunkOffset = -1;
        float volume;
        boolean enabled = true;
        final Map<Integer, List<String>> userData = new HashMap<>();
    }

    private final RandomAccessFile in;
    private boolean hasMovie;
    private int scale = 600;
    private long duration;
    private final List<Raw> traks = new ArrayList<>();
    private final Map<Integer, List<String>> userData = new HashMap<>();

    private MovieReader(RandomAccessFile in) {
        this.in = in;
    }

    static MovieReader read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            MovieReader reader = new MovieReader(in);
            reader.walk(0, in.length(), null);
            if (!reader.hasMovie && !reader.mpegAudio()) throw new IOException("no movie atom and no MPEG audio frame");
            for (Raw t : reader.traks) { // a timecode track's first sample: its frame number
                if (t.format == TMCD && t.chunkOffset >= 0 && t.chunkOffset + 4 <= in.length()) {
                    in.seek(t.chunkOffset);
                    t.tcFirstFrame = in.readInt();
                }
            }
            return reader;
        }
    }

    private void walk(long pos, long end, Raw t) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            long body = pos + 8;
            if (size == 1) {
                size = in.readLong();
                body += 8;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < body - pos) return;
            long next = Math.min(end, pos + size);
            switch (type) {
                case MOOV: hasMovie = true; walk(body, next, t); break;
                case MDIA: case MINF: case STBL: walk(body, next, t); break;
                case TRAK: Raw trak = new Raw(); walk(body, next, trak); traks.add(trak); break;
                case UDTA: readUserData(body, next, t == null ? userData : t.userData); break;
                case MVHD: {
                    boolean v1 = in.readInt() >>> 24 == 1;
                    in.skipBytes(v1 ? 16 : 8);
                    scale = in.readInt();
                    duration = v1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    break;
                }
                default: if (t != null) readTrackAtom(type, t); break;
            }
            pos = next;
        }
    }

    private void readTrackAtom(int type, Raw t) throws IOException {
        switch (type) {
            case TKHD: {
                int versionFlags = in.readInt();
                boolean v1 = versionFlags >>> 24 == 1;
                t.enabled = (versionFlags & 1) != 0;
                in.skipBytes(v1 ? 24 : 16);
                t.duration = v1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                in.skipBytes(8);
                t.layer = in.readShort();
                in.skipBytes(2);
                t.volume = in.readShort() / 256f;
                in.skipBytes(2 + 36);
                t.width = in.readInt() >> 16;
                t.height = in.readInt() >> 16;
                break;
            }
            case MDHD: {
                boolean v1 = in.readInt() >>> 24 == 1;
                in.skipBytes(v1 ? 16 : 8);
                t.mediaScale = Math.max(1, in.readInt());
                t.mediaDuration = v1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                break;
            }
            case HDLR: {
                in.skipBytes(4);
                int component = in.readInt(), subType = in.readInt();
                if (component != DHLR) t.type = subType; // a data handler names no media type
                break;
            }
            case STSD: {
                in.skipBytes(4);
                if (in.readInt() < 1) break;
                in.skipBytes(4);
                t.format = in.readInt();
                if (t.format == TMCD) {
                    // reserved (6), data reference index (2), reserved (4), then the definition
                    in.skipBytes(12);
                    t.tcFlags = in.readInt();
                    t.tcScale = in.readInt();
                    t.tcFrameDuration = in.readInt();
                    t.tcFrames = in.readUnsignedByte();
                }
                break;
            }
            case STSZ: {
                in.skipBytes(8);
                t.samples = in.readInt();
                break;
            }
            case STCO: case CO64: {
                in.skipBytes(4);
                if (in.readInt() > 0) t.chunkOffset = type == CO64 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                break;
            }
            default: break;
        }
    }

    /**
     * An MPEG audio file, after its ID3v2 tag if it has one, as a movie of one sound track whose
     * time scale is the first frame's sample rate: the frame headers, read one after the other up
     * to the first that is not one, give each frame's samples and length (from the bit rate,
     * sample rate and padding). A first layer III frame holding a Xing or Info tag after its side
     * information (whose size depends on the version and the channels) carries no sound.
     */
    private boolean mpegAudio() throws IOException {
        long pos = 0;
        in.seek(0);
        if (in.length() >= 10 && in.readInt() >>> 8 == 0x494433) { // "ID3", version, flags, size
            in.skipBytes(1);
            int flags = in.readUnsignedByte();
            int size = 0;
            for (int i = 0; i < 4; i++) size = size << 7 | in.readUnsignedByte() & 0x7F;
            pos = 10 + size + ((flags & 0x10) != 0 ? 10 : 0); // header, tag, footer
        }
        long first = pos, samples = 0;
        int frames = 0;
        while (pos + 4 <= in.length()) {
            in.seek(pos);
            int header = in.readInt();
            int version = header >>> 19 & 3, layer = header >>> 17 & 3; // layer 3 is I, 1 is III
            int bitRate = header >>> 12 & 15, rate = header >>> 10 & 3;
            if (header >>> 21 != 0x7FF || version == 1 || layer == 0 || bitRate == 0 || bitRate == 15 || rate == 3) {
                break; // no frame sync, or a reserved value
            }
            boolean mpeg1 = version == 3, mono = (header >>> 6 & 3) == 3;
            int sampleRate = new int[] { 44100, 48000, 32000 }[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int perFrame = layer == 3 ? 384 : layer == 1 && !mpeg1 ? 576 : 1152;
            int slot = layer == 3 ? 4 : 1; // bytes per slot: 4 in layer I
            int kbits = BIT_RATES[mpeg1 ? 3 - layer : layer == 3 ? 3 : 4][bitRate - 1];
            long length = ((long) perFrame / 8 / slot * kbits * 1000 / sampleRate + (header >>> 9 & 1)) * slot;
            boolean tag = false;
            if (pos == first) {
                scale = sampleRate;
                if (layer == 1) {
                    in.skipBytes(((header >>> 16 & 1) == 0 ? 2 : 0) + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)));
                    int word = in.readInt();
                    tag = word == 0x58696E67 || word == 0x496E666F; // "Xing", "Info"
                }
            }
            if (!tag) {
                frames++;
                samples += perFrame;
            }
            pos += length;
        }
        if (frames == 0) return false;
        Raw t = new Raw();
        t.type = SOUN;
        t.samples = frames;
        t.duration = duration = samples;
        t.volume = 1f;
        traks.add(t);
        return true;
    }

    /** Text items ('©xxx'): each holds (length, language, text) entries; the first one is kept. */
    private void readUserData(long pos, long end, Map<Integer, List<String>> items) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            if (size < 8) return;
            if (type >>> 24 == 0xA9 && size >= 12) {
                int length = (int) Math.min(in.readUnsignedShort(), size - 12);
                in.skipBytes(2);
                byte[] text = new byte[length];
                in.readFully(text);
                items.computeIfAbsent(type, k -> new ArrayList<>()).add(new String(text, StandardCharsets.UTF_8));
            }
            pos += size;
        }
    }

    Movie movie() {
        List<Track> tracks = new ArrayList<>();
        for (Raw t : traks) {
            long length = t.duration > 0 ? t.duration : t.mediaDuration * scale / t.mediaScale;
            MediaHandler handler = t.type == SOUN ? new AudioMediaHandler()
                    : t.type == TMCD ? new TimeCoder(new TimeCodeDef(t.tcFlags, t.tcScale, t.tcFrameDuration, t.tcFrames), t.tcFirstFrame, scale)
                    : new MediaHandler();
            SampleDescription description = t.type == VIDE ? new ImageDescription(t.format) : new SampleDescription();
            // The track's own text items, then the movie's for the types the track lacks.
            Map<Integer, List<String>> items = new HashMap<>(userData);
            items.putAll(t.userData);
            tracks.add(new Track(new Media(t.type, handler, description, t.samples), t.layer, new QDRect(t.width, t.height),
                    length, t.volume, t.enabled, new UserData(items)));
        }
        return new Movie(scale, duration, tracks);
    }

    /**
     * Stands in for a streaming server, without contacting any: every rtsp URL is a streamed movie
     * (time scale 600) as long as its query's seconds=N says, 10 s without it, of two 'strm' tracks
     * at layer 0: 384x288 video at 25 fps and sound.
     */
    static Movie stream(URI uri) {
        double seconds = 10;
        for (String parameter : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
            if (parameter.startsWith("seconds=")) seconds = Double.parseDouble(parameter.substring(8));
        }
        long length = Math.round(seconds * STREAM_SCALE);
        List<Track> tracks = new ArrayList<>();
        tracks.add(new Track(new Media(STRM, new MediaHandler(), new SampleDescription(), (int) Math.round(seconds * 25)), 0,
                new QDRect(384, 288), length, 0f, true, new UserData(new HashMap<>())));
        tracks.add(new Track(new Media(STRM, new AudioMediaHandler(), new SampleDescription(), 1), 0, new QDRect(0, 0), length, 1f,
                true, new UserData(new HashMap<>())));
        return new Movie(STREAM_SCALE, length, tracks);
    }

    /**
     * One 'moov' track per video or audio element of body/par (or body, or the root): a video
     * element whose id starts with "A" is audio. Duration from the element's dur, or else from the
     * movie its src names; size from that movie (160x120 when it cannot be read).
     */
    static Movie smil(File file) throws Exception {
        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        boolean parallel = false;
        Element body = child(node, "body");
        if (body != null) {
            node = body;
            Element par = child(body, "par");
            if (par != null) {
                node = par;
                parallel = true;
            }
        }
        List<Track> tracks = new ArrayList<>();
        long total = 0;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            String tag = name(n);
            if (!tag.equals("video") && !tag.equals("audio")) continue;
            Element e = (Element) n;
            boolean audio = tag.equals("audio") || e.getAttribute("id").startsWith("A");
            long length = 0;
            int width = 0, height = 0;
            MovieReader source = source(file, e.getAttribute("src"));
            if (source != null) {
                length = source.duration * SMIL_SCALE / Math.max(1, source.scale);
                for (Raw t : source.traks) {
                    if (t.width > width) {
                        width = t.width;
                        height = t.height;
                    }
                }
            }
            try {
                if (e.hasAttribute("dur")) length = Math.round(seconds(e.getAttribute("dur")) * SMIL_SCALE);
            } catch (NumberFormatException ignored) {
                // "indefinite", "media": keep the source's length
            }
            if (audio) {
                width = height = 0;
            } else if (width <= 0) {
                width = 160;
                height = 120;
            }
            tracks.add(new Track(new Media(MOOV, audio ? new AudioMediaHandler() : new MediaHandler(), new SampleDescription(), 0),
                    0, new QDRect(width, height), length, audio ? 1f : 0f, true, new UserData(new HashMap<>())));
            total = parallel ? Math.max(total, length) : total + length;
        }
        return new Movie(SMIL_SCALE, total, tracks);
    }

    private static MovieReader source(File smil, String src) {
        try {
            File f = src.startsWith("file:") ? new File(new URI(src)) : new File(src);
            if (!f.isAbsolute()) f = new File(smil.getAbsoluteFile().getParentFile(), src);
            return f.isFile() ? read(f) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A SMIL clock value: "h:m:s.f", "m:s", or a number with an optional h, min, s or ms unit. */
    private static double seconds(String value) {
        String v = value.trim();
        if (v.contains(":")) {
            double s = 0;
            for (String part : v.split(":")) s = s * 60 + Double.parseDouble(part);
            return s;
        }
        String[] units = { "ms", "min", "h", "s" };
        double[] factors = { 0.001, 60, 3600, 1 };
        for (int i = 0; i < units.length; i++) {
            if (v.endsWith(units[i])) return Double.parseDouble(v.substring(0, v.length() - units[i].length())) * factors[i];
        }
        return Double.parseDouble(v);
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name(n).equals(tag)) return (Element) n;
        }
        return null;
    }

    /** An element's name without prefix; "" for other nodes. */
    private static String name(Node n) {
        return n.getNodeType() == Node.ELEMENT_NODE ? n.getNodeName().substring(n.getNodeName().indexOf(':') + 1) : "";
    }
}
