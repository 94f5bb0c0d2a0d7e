/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.android:libvlc-all, whose native libraries are
 * Android builds that can't load on this JVM). It decodes nothing, but play() really reaches the
 * media's source on a worker thread: a file is read through (at about a camera's bit rate,
 * FILE_BYTES_PER_TICK every TICK_MS, which gives the position), a network source is connected
 * over TCP (an http one is asked for its path) and read while it sends. Events reach the listener
 * on the main thread: Opening, then Playing, Vout (once a view is attached), and TimeChanged and
 * PositionChanged every tick; EndReached at the end of a source; EncounteredError when it can't
 * be reached; Stopped last in every case. While recording, the bytes read go to a file; with a
 * ":sout=" option it listens on the port named there while playing and hands every client the
 * same bytes.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 258;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int Vout = 274;

        /**
         * Events here carry only their type, unlike LibVLC's, which also give the new time,
         * position or vout count that a TimeChanged, PositionChanged or Vout event reports.
         */
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int TICK_MS = 250;
    private static final int FILE_BYTES_PER_TICK = 256 * 1024;
    private static final Map<String, Integer> DEFAULT_PORTS = Map.of("rtsp", 554, "http", 80, "https", 443, "rtmp", 1935);

    private final LibVLC libVlc;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final List<Socket> soutClients = new CopyOnWriteArrayList<>();
    private volatile EventListener listener;
    private Media media;
    private volatile Thread worker;
    private volatile Closeable source, soutServer;
    private volatile boolean playing, paused;
    private volatile float position, seek = -1;
    private OutputStream recording;
    private int volume = 100;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        if (paused) {
            paused = false;
            post(Event.Playing);
        } else if (worker == null && media != null) {
            final Media playing = media;
            worker = new Thread(() -> run(playing));
            worker.start();
        }
    }

    public void play(Uri uri) {
        stop();
        setMedia(new Media(libVlc, uri));
        play();
    }

    public synchronized void pause() {
        if (playing && !paused) {
            paused = true;
            post(Event.Paused);
        }
    }

    public synchronized void stop() {
        Thread w = worker;
        worker = null;
        if (w != null) {
            w.interrupt();
            close(source);
            close(soutServer);
        }
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
        record(null);
    }

    /** Starts recording into a new file in directory, or ends it for null. */
    public synchronized boolean record(String directory) {
        close(recording);
        recording = null;
        if (directory == null) return true;
        // named as VLC names recordings: the time, then the input's name between dashes
        String name = "vlc-record-" + new SimpleDateFormat("yyyy-MM-dd-HH'h'mm'm'ss's'", Locale.US).format(new Date())
                + "-" + (media == null ? "" : media.uri.getLastPathSegment()) + "-.mp4";
        try {
            recording = new FileOutputStream(new File(directory, name));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The volume is only stored and always 0 is returned, since nothing is played; LibVLC applies
     * it to the audio output.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public float getPosition() {
        return position;
    }

    /**
     * Only a file source honours this, on its next tick; for a network source the value is just
     * kept and read back by getPosition, unlike LibVLC, which seeks the input.
     */
    public void setPosition(float position) {
        this.position = position;
        seek = position;
    }

    /**
     * Aspect ratio and scale are only stored here and change nothing, as nothing is drawn; LibVLC
     * applies them to the video output.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void detachViews() {
        vout.detachViews();
    }

    private void run(Media m) {
        post(Event.Opening);
        RandomAccessFile file = null;
        Socket socket = null;
        ServerSocket server = null;
        InputStream in = null;
        boolean ended = false;
        position = 0;
        try {
            Uri uri = m.uri;
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                file = new RandomAccessFile(uri.getPath(), "r");
                source = file;
            } else {
                socket = new Socket();
                source = socket;
                int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORTS.getOrDefault(uri.getScheme(), 80);
                socket.connect(new InetSocketAddress(uri.getHost(), port), libVlc.connectTimeout());
                socket.setSoTimeout(TICK_MS);
                if (uri.getScheme().equals("http")) {
                    String path = uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty() ? "/" : uri.getEncodedPath();
                    socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\n\r\n").getBytes());
                }
                in = socket.getInputStream();
            }
            String sout = m.option(":sout=");
            if (sout != null) server = listen(sout);
            if (Thread.currentThread().isInterrupted()) return;
            playing = true;
            post(Event.Playing);
            if (vout.attached) post(Event.Vout);
            byte[] buffer = new byte[FILE_BYTES_PER_TICK];
            long lastTick = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted()) {
                int n;
                if (file != null) {
                    Thread.sleep(TICK_MS);
                    if (paused) continue;
                    if (seek >= 0) {
                        file.seek((long) (seek * file.length()));
                        seek = -1;
                    }
                    n = file.read(buffer);
                    if (n < 0) break;
                    // A network source never updates the position, so it stays 0 unless
                    // setPosition was called, where LibVLC reports the stream's progress.
                    position = (float) file.getFilePointer() / file.length();
                } else {
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        n = 0;
                    }
                    if (n < 0) break;
                    // While paused, a network source is still read and what arrives is dropped,
                    // not held back as LibVLC's pause would; recording and sout clients miss those
                    // bytes.
                    if (paused) continue;
                }
                hand(buffer, n);
                if (System.currentTimeMillis() - lastTick >= TICK_MS) {
                    lastTick = System.currentTimeMillis();
                    post(Event.TimeChanged);
                    post(Event.PositionChanged);
                }
            }
            ended = !Thread.currentThread().isInterrupted();
            if (ended) post(Event.EndReached);
        } catch (InterruptedException ignored) {
        } catch (IOException e) {
            if (worker == Thread.currentThread()) post(Event.EncounteredError);
        } finally {
            close(file);
            close(socket);
            close(server);
            for (Socket client : soutClients) close(client);
            soutClients.clear();
            playing = false;
            paused = false;
            synchronized (this) {
                if (worker == Thread.currentThread()) worker = null;
            }
            post(Event.Stopped);
        }
    }

    /** Listens on the port of a ":sout=" chain such as "#rtp{sdp=rtsp://:P}" or "...dst=:P}". */
    private ServerSocket listen(String sout) throws IOException {
        Matcher matcher = Pattern.compile(":(\\d+)\\}").matcher(sout);
        if (!matcher.find()) return null;
        ServerSocket server = new ServerSocket(Integer.parseInt(matcher.group(1)));
        soutServer = server;
        new Thread(() -> {
            try {
                while (true) soutClients.add(server.accept());
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    private synchronized void hand(byte[] data, int length) {
        if (length <= 0) return;
        try {
            if (recording != null) recording.write(data, 0, length);
        } catch (IOException e) {
            record(null);
        }
        for (Socket client : soutClients) {
            try {
                client.getOutputStream().write(data, 0, length);
            } catch (IOException e) {
                soutClients.remove(client);
                close(client);
            }
        }
    }

    private void post(int type) {
        mainHandler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type));
        });
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    private class Vout implements IVLCVout {
        TextureView view;
        int width, height;
        volatile boolean attached;

        @Override
        public void setVideoView(TextureView view) {
            this.view = view;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            attached = view != null;
            if (attached && playing) post(Event.Vout);
        }

        @Override
        public void detachViews() {
            attached = false;
            view = null;
        }
    }
}
