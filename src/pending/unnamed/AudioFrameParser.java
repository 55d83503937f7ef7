/*
 * Cuts an audio stream into frames that begin with a two-byte sync word and writes them to a
 * TrackOutput as samples. consume loops over three states: 0 scans for the sync word, 1 gathers a
 * 128-byte header that updateFormat parses for the format, frame size and duration, and 2 copies
 * the rest of the frame and then emits its sample metadata. createTrack must run before consume.
 */
package unnamed;

import java.util.Objects;

public final class AudioFrameParser implements PacketConsumer {
    public androidx.media3.common.a format;
    public final String language;
    public String trackId;
    public TrackOutput trackOutput;
    public final String label;
    public final int roleFlags;
    /**
     * Counts the bytes of the current frame handled so far, header included; it runs from 2, past
     * 128 and into the payload.
     */
    public int bufferOffset;
    /**
     * True when the last scanned byte was 0x0B, so a sync word split across two buffers is still
     * caught.
     */
    public boolean syncFound;
    public long frameDurationUs;
    public int frameSize;
    public final ByteArrayHolder headerBuffer = new ByteArrayHolder(new byte[128]);
    public final ParsableByteBuffer headerData = new ParsableByteBuffer(this.headerBuffer.data);
    public int parseState = 0;
    /**
     * Sentinel for no timestamp; a frame cannot be completed while it holds, and resetState
     * restores it.
     */
    public long timeUs = -9223372036854775807L;

    public AudioFrameParser(String label) {
        this(null, 0, label);
    }

    public AudioFrameParser(String language, int roleFlags, String label) {
        this.language = language;
        this.roleFlags = roleFlags;
        this.label = label;
    }

    @Override
    public final void consume(ParsableByteBuffer data) {
        Assertions.checkNotNull(this.trackOutput);
        while (true) {
            int bytesLeft = data.bytesLeft();
            if (bytesLeft <= 0) {
                return;
            }
            int state = this.parseState;
            if (state != 0) {
                if (state == 1) {
                    // The header may arrive over several calls, and it is parsed and forwarded
                    // only once all 128 bytes are in.
                    if (readBytes(data, this.headerData.getData(), 128)) {
                        updateFormat();
                        this.headerData.setPosition(0);
                        this.trackOutput.sampleData(this.headerData, 128);
                        this.parseState = 2;
                    }
                } else if (state == 2) {
                    // Example: frameSize 768 with bufferOffset 128 leaves 640 bytes; if 500 are
                    // available, 500 go now and 140 go on a later call.
                    int bytesToCopy = Math.min(data.bytesLeft(), this.frameSize - this.bufferOffset);
                    this.trackOutput.sampleData(data, bytesToCopy);
                    int offset = this.bufferOffset + bytesToCopy;
                    this.bufferOffset = offset;
                    if (offset == this.frameSize) {
                        Assertions.checkState(this.timeUs != -9223372036854775807L);
                        // The sample spans frameSize bytes including the header, and time then
                        // advances by one frame, so later frames need no new timestamp.
                        this.trackOutput.sampleMetadata(this.timeUs, 1, this.frameSize, 0, null);
                        this.timeUs += this.frameDurationUs;
                        this.parseState = 0;
                    }
                }
            } else if (findSyncWord(data)) {
                this.parseState = 1;
                // Sync word 0x0B77
                this.headerData.getData()[0] = 11;
                this.headerData.getData()[1] = 119;
                // Writing resumes at index 2 because findSyncWord has already consumed both sync
                // bytes.
                this.bufferOffset = 2;
            }
        }
    }

    public final boolean readBytes(ParsableByteBuffer data, byte[] buffer, int limit) {
        int bytesToCopy = Math.min(data.bytesLeft(), limit - this.bufferOffset);
        data.readBytes(buffer, this.bufferOffset, bytesToCopy);
        int offset = this.bufferOffset + bytesToCopy;
        this.bufferOffset = offset;
        return offset == limit;
    }

    @Override
    public final void resetState() {
        this.parseState = 0;
        this.bufferOffset = 0;
        this.syncFound = false;
        this.timeUs = -9223372036854775807L;
    }

    @Override
    public final void setDiscontinuity(boolean discontinuous) {
    }

    @Override
    public final void setTimestamp(long timeUs, int flags) {
        this.timeUs = timeUs;
    }

    @Override
    public final void createTrack(ExtractorOutput extractorOutput, StreamPayloadReader.TrackIdGenerator idGenerator) {
        idGenerator.generateNewId();
        this.trackId = idGenerator.getFormatId();
        this.trackOutput = extractorOutput.track(idGenerator.getTrackId(), 1);
    }

    public final void updateFormat() {
        this.headerBuffer.setPosition(0);
        AudioHeaderParser.HeaderInfo headerInfo = AudioHeaderParser.parseHeader(this.headerBuffer);
        androidx.media3.common.a currentFormat = this.format;
        // A new format is built and sent to the track only when none exists or when the header's
        // channel count, sample rate or MIME type differs from the current format's G, H or o.
        if (currentFormat == null || headerInfo.channelCount != currentFormat.G || headerInfo.sampleRate != currentFormat.H || !Objects.equals(headerInfo.mimeType, currentFormat.o)) {
            androidx.media3.common.a.b builder = new androidx.media3.common.a.b().j0(this.trackId).W(this.label).y0(headerInfo.mimeType).T(headerInfo.channelCount).z0(headerInfo.sampleRate).n0(this.language).w0(this.roleFlags).t0(headerInfo.bitrate);
            if ("audio/ac3".equals(headerInfo.mimeType)) {
                builder.S(headerInfo.bitrate);
            }
            this.format = builder.P();
            this.trackOutput.format(this.format);
        }
        this.frameSize = headerInfo.frameSize;
        // Example: 1536 samples at a 48000 Hz sample rate give 1536000000 / 48000 = 32000
        // microseconds per frame.
        this.frameDurationUs = (headerInfo.sampleCount * 1000000L) / this.format.H;
    }

    public final boolean findSyncWord(ParsableByteBuffer pesBuffer) {
        while (true) {
            int bytesLeft = pesBuffer.bytesLeft();
            if (bytesLeft <= 0) {
                return false;
            }
            if (!this.syncFound) {
                boolean firstSyncByte = false;
                if (pesBuffer.readUnsignedByte() == 11) {
                    firstSyncByte = true;
                }
                this.syncFound = firstSyncByte;
            } else {
                int value = pesBuffer.readUnsignedByte();
                // After 0x0B, the byte 0x77 completes the word and leaves the buffer just past it;
                // another 0x0B keeps the search armed, and any other byte disarms it.
                if (value == 119) {
                    this.syncFound = false;
                    return true;
                }
                boolean firstSyncByte = false;
                if (value == 11) {
                    firstSyncByte = true;
                }
                this.syncFound = firstSyncByte;
            }
        }
    }
}
