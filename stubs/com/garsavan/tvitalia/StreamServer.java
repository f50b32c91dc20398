// Stand-in for the channels' stream and logo server, which is not reachable here: it serves on this
// machine, for each channel of chUkraina, a live HLS media playlist computed from the clock, its
// media segments (packed audio: an ID3 PRIV timestamp, then silent AAC-LC ADTS frames) and a plain
// placeholder logo. An address that names no channel gets 404.
package com.garsavan.tvitalia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StreamServer {

    static final int SEGMENT_MS = 2000;
    static final int WINDOW = 5;
    // 44.1 kHz AAC frames of 1024 samples each: 86 of them last just under two seconds.
    static final int FRAMES = 86;
    static final int FRAME_PAYLOAD = 8;

    private final HttpServer server;
    // The playlist starts a whole window back, so the first request already has segments.
    private final long start = System.currentTimeMillis() - WINDOW * SEGMENT_MS;

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int channel = parts.length == 3 ? Arrays.asList(chUkraina.ids).indexOf(parts[1]) : -1;
        String file = channel < 0 ? "" : parts[2];
        byte[] body = null;
        String type = null;
        if (file.equals("index.m3u8")) {
            body = playlist().getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (file.matches("\\d{1,15}\\.aac")) {
            body = segment(Long.parseLong(file.substring(0, file.length() - 4)));
            type = "audio/aac";
        } else if (file.equals("logo.png")) {
            body = logo(channel);
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // The window holds the last WINDOW whole segments, so it and its media sequence move with the clock.
    private String playlist() {
        long last = (System.currentTimeMillis() - start) / SEGMENT_MS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW).append('\n');
        for (long n = last - WINDOW; n < last; n++) {
            sb.append("#EXTINF:2.0,\n").append(n).append(".aac\n");
        }
        return sb.toString();
    }

    private static byte[] segment(long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2.4 tag with one PRIV frame: the segment's start as an 8-byte 90 kHz timestamp.
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(StandardCharsets.US_ASCII);
        int frameSize = owner.length + 8;
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize)}, 0, 10);
        out.write(new byte[]{'P', 'R', 'I', 'V', 0, 0, 0, (byte) frameSize, 0, 0}, 0, 10);
        out.write(owner, 0, owner.length);
        long timestamp = n * SEGMENT_MS * 90;
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (timestamp >> shift));
        }
        // ADTS header: MPEG-4, no CRC, AAC-LC, 44.1 kHz (index 4), two channels.
        int length = 7 + FRAME_PAYLOAD;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (1 << 6 | 4 << 2);
        frame[3] = (byte) (2 << 6 | length >> 11);
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) ((length & 7) << 5 | 0x1F);
        frame[6] = (byte) 0xFC;
        for (int i = 0; i < FRAMES; i++) {
            out.write(frame, 0, length);
        }
        return out.toByteArray();
    }

    // A plain square in a colour of the channel's own.
    private static byte[] logo(int channel) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(channel / (float) chUkraina.ids.length, 0.8f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
