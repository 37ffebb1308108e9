/*
 * writeTrim prepares the output file, calls cut and reports the result on the main looper. cut
 * pairs a MediaExtractor with a MediaMuxer and copies the samples of the selected tracks, from the
 * key frame before the start up to the end. The times are shifted so that the first copied sample
 * is at zero, and rotationOf carries the source's rotation tag over. Any exception in cut ends in
 * onError, and the partial file is deleted.
 */
package app.scheduler;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chat.client.media.trim.TrimCallback;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts the part between startMs and endMs out of an mp4 into a new file, without re-encoding: the
 * samples of the audio and video tracks are copied as they are. A cut can only begin on a key
 * frame, so the copy begins at the last key frame at or before startMs and may run a little
 * longer than asked.
 */
public class TrimWriter {
    private static final String TAG = "TrimWriter";

    /**
     * Writes the cut of src into a new file "trim_<time>.mp4" in the folder dstDir and hands the
     * file's uri to callback.onTrimSuccess; a failure goes to callback.onError and leaves no file.
     * The callback is called on the main thread.
     */
    public static void writeTrim(File src, String dstDir, long startMs, long endMs, final TrimCallback callback) {
        File dir = new File(dstDir);
        // If the folder cannot be made, creating the muxer in cut fails with IOException and the
        // error goes to onError.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File dst = new File(dir, "trim_" + System.currentTimeMillis() + ".mp4");
        try {
            // Milliseconds become microseconds, the unit of extractor times: 1500 ms is 1500000
            // us.
            cut(src, dst, startMs * 1000L, endMs * 1000L);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, since the media classes report many failures, such
            // as IllegalStateException or IllegalArgumentException, that way.
            Log.e(TAG, "trim of " + src + " failed", e);
            dst.delete();
            // Some exceptions carry no message; toString then gives at least the class name.
            final String message = e.getMessage() != null ? e.getMessage() : e.toString();
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onError(message);
                    }
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.hideProgress();
                    callback.onTrimSuccess(Uri.fromFile(dst));
                }
            }
        });
    }

    private static void post(Runnable r) {
        // Each call makes its own Handler on the main looper, so writeTrim can be called from any
        // thread, such as the Loader pool.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void cut(File src, File dst, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(src.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            // Maps an extractor track index to a muxer track index; -1 marks a track that is not
            // copied.
            int[] muxerTrack = new int[trackCount];
            // The buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE a track
            // declares, so each declared sample size fits.
            int bufferSize = 1024 * 1024;
            muxer = new MediaMuxer(dst.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            boolean anyTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                muxerTrack[i] = -1;
                // Only audio and video tracks are selected. Other tracks are left unselected, so
                // the extractor never returns their samples.
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    muxerTrack[i] = muxer.addTrack(format);
                    anyTrack = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (!anyTrack) {
                throw new IOException("no audio or video track in " + src.getName());
            }
            // Must be set before start, because the muxer rejects it afterwards.
            muxer.setOrientationHint(rotationOf(src));
            muxer.start();
            // Recorded so that the finally block calls stop only on a started muxer, because stop
            // throws on one that was never started.
            started = true;

            // Jumps to the last sync sample at or before the start, for example a key frame at
            // 4000 ms when 5000 ms is asked for, so the output opens with a decodable frame.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long baseUs = -1;
            while (true) {
                // A negative size means that every selected track is exhausted.
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                long timeUs = extractor.getSampleTime();
                if (timeUs > endUs) {
                    // this track is done; the others may still hold samples up to endUs
                    extractor.unselectTrack(track);
                    continue;
                }
                // The first kept sample sets the zero point of the output. With a first sample at
                // 4000000 us, a sample at 4033333 us is written at 33333.
                if (baseUs < 0) {
                    baseUs = timeUs;
                }
                // A sample of another track that lies before that zero point is dropped rather
                // than written with a negative time.
                if (timeUs >= baseUs) {
                    info.offset = 0;
                    info.size = size;
                    info.presentationTimeUs = timeUs - baseUs;
                    // The extractor's sync flag is carried over as the codec key-frame flag, so
                    // the muxer can mark sync samples.
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    // The muxer reads size bytes from offset 0 of buffer, the same buffer that
                    // readSampleData just filled.
                    muxer.writeSampleData(muxerTrack[track], buffer, info);
                }
                extractor.advance();
            }
            // No sample was written, so there is no usable file. Throwing sends this case to
            // onError, and the file is deleted.
            if (baseUs < 0) {
                throw new IOException("nothing to keep between " + startUs / 1000 + " and " + endUs / 1000 + " ms");
            }
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    // stop finalizes the mp4 and is tried only after start; release runs even if
                    // stop throws.
                    if (started) {
                        muxer.stop();
                    }
                } finally {
                    muxer.release();
                }
            }
        }
    }

    private static int rotationOf(File src) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src.getAbsolutePath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // The tag is in degrees, for example "90"; a missing tag gives 0.
            return rotation != null ? Integer.parseInt(rotation) : 0;
        } catch (RuntimeException e) {
            // A file the retriever cannot read, or a tag that is not a number, is not fatal: the
            // cut goes on with no rotation.
            return 0;
        } finally {
            try {
                // release can declare IOException, so both kinds are caught and ignored; the
                // rotation is already known by then.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
