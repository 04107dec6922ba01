/*
 * Stand-in for VLC's Java binding (org.videolan.jvlc), which no package registry serves.
 * It keeps the player's state (loaded file, playing, paused, time, volume, mute) and renders
 * nothing. The length of an .mp4 file is read from its movie header (mvhd); other files have an
 * unknown length of 0.
 */
package org.videolan.jvlc;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class JVLC {

    private String file = null;
    private boolean playing = false;
    private boolean paused = false;
    private long length = 0;
    // time = offset + (now - startedAt) while playing, offset alone while paused or stopped
    private long offset = 0;
    private long startedAt = 0;
    private int volume = 50;
    private boolean mute = false;

    /** Loads the file and starts playing it from the beginning. */
    public synchronized void play(String fileName) throws VLCException {
        File media = new File(fileName);
        if (!media.isFile()) {
            throw new VLCException("cannot open " + fileName);
        }
        file = fileName;
        length = readLength(media);
        offset = 0;
        startedAt = System.currentTimeMillis();
        playing = true;
        paused = false;
    }

    /** Pauses a playing file, or resumes a paused one. */
    public synchronized void pause() throws VLCException {
        if (!playing) {
            throw new VLCException("nothing is playing");
        }
        if (paused) {
            startedAt = System.currentTimeMillis();
        } else {
            offset = getTime();
        }
        paused = !paused;
    }

    public synchronized void stop() {
        playing = false;
        paused = false;
        offset = 0;
    }

    public synchronized boolean isPlaying() {
        return playing && !paused;
    }

    public synchronized boolean isPaused() {
        return playing && paused;
    }

    public synchronized String getFile() {
        return file;
    }

    /** Milliseconds since the beginning of the file, at most its length when that is known. */
    public synchronized long getTime() {
        long time = offset;
        if (playing && !paused) {
            time += System.currentTimeMillis() - startedAt;
        }
        return (length > 0) ? Math.min(time, length) : time;
    }

    public synchronized void setTime(long time) throws VLCException {
        if (!playing) {
            throw new VLCException("nothing is playing");
        }
        offset = Math.max(0, time);
        startedAt = System.currentTimeMillis();
    }

    /** Length in milliseconds, 0 when unknown. */
    public synchronized long getLength() {
        return length;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public synchronized boolean getMute() {
        return mute;
    }

    public synchronized void setMute(boolean mute) {
        this.mute = mute;
    }

    /* Walks the top-level boxes to moov, then reads its mvhd box: timescale and duration. */
    private static long readLength(File media) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(media))) {
            long left = media.length();
            while (left >= 8) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                if (type.equals("moov")) {
                    // descend into moov: its first children follow at once
                    left = size - 8;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = (version == 1) ? in.readLong() : (in.readInt() & 0xFFFFFFFFL);
                    return (timescale > 0) ? duration * 1000 / timescale : 0;
                }
                if (size < 8) {
                    return 0;
                }
                in.skipNBytes(size - 8);
                left -= size;
            }
        } catch (IOException e) {
        }
        return 0;
    }
}
