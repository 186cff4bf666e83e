/*
 * Removes a time range from a PCM WAV file and writes the rest, with a new header, to another
 * file. cutWavAsync runs cutWav off the main thread. cutWav converts the start and end times to
 * byte offsets with msToBytes, writes a 44-byte header via writeWavHeader, then copies the audio
 * before the start and after the end. Offsets assume the input has a 44-byte header and matches
 * the given rate, channels and bit depth.
 */
package com.draratro.android.utils;

import android.os.SystemClock;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;

public class AudioCutter {
    public static io.reactivex.Observable<String> cutWavAsync(
            final String wavFilePath, final int rate, final int channels, final int bitsPerSample,
            final String outputWavFilePath, final int startInMills, final int endInMills) {
        // The cut runs on the computation scheduler and the output path arrives on the main
        // thread; a RuntimeException from cutWav reaches the subscriber's onError.
        return io.reactivex.Observable.fromCallable((Callable<String>) () ->
                cutWavInternal(wavFilePath, rate, channels, bitsPerSample, outputWavFilePath, startInMills, endInMills))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static String cutWavInternal(String wavFilePath, int rate, int channels, int bits, String outWavFilePath,
                                         int startInMills, int endInMills) throws Exception {
        return cutWav(wavFilePath, rate, channels, bits, outWavFilePath, startInMills, endInMills);
    }

    /* 剪切WAV文件 */
    private static String cutWav(String wavFilePath, int rate, int channels, int bits, String outWavFilePath, int startInMills, int endInMills) {

        String outPath = null;
        File wavFile = new File(wavFilePath);
        long fileLength = wavFile.length();
        AppLogger.d("cut wav, sampleRate:%d, channels:%d, bits:%d, fileLen:%d", rate, channels, bits, fileLength);
        RandomAccessFile fDis = null;
        RandomAccessFile fDos = null;
        long startTs = SystemClock.elapsedRealtime();
        try {
            FileUtils.ensureFile(outWavFilePath);
            fDis = new RandomAccessFile(wavFilePath, "r");
            fDos = new RandomAccessFile(outWavFilePath, "rw");
            // Offsets include the 44-byte header, so a start of 0 ms gives index 44 and the head
            // copy below moves zero bytes.
            int startFileIndex = msToBytes(rate, channels, bits, startInMills);
            startFileIndex = Math.max(startFileIndex, 0);
            // An end of -1 means end of file, which removes everything after the start and skips
            // the tail copy; any other end is capped at the file length.
            int endFileIndex = -1 == endInMills ? (int) fileLength : Math.min((int) fileLength, msToBytes(rate, channels, bits, endInMills));
            int seekLen = endFileIndex - startFileIndex;
            // Removed bytes are subtracted from the input's data size; e.g. a 16 kHz mono 16-bit
            // file of 320044 bytes cut from 1000 to 2000 ms gives offsets 32044 and 64044, seekLen
            // 32000 and dataLen 256000.
            int dataLen = (int) fileLength - 44 - seekLen;
            // The header is written first and truncates the output, so the channel copies below
            // land after byte 44.
            writeWavHeader(fDos, rate, channels, bits, dataLen);
            FileChannel fDisChannel = fDis.getChannel();
            FileChannel fDosChannel = fDos.getChannel();
            if (startFileIndex > 0) {
                AppLogger.d("copy head, startInMills:%d, startFileIndex:%d", startInMills, startFileIndex);
                // Copies the audio from just after the input header up to the start offset.
                fDisChannel.transferTo(44, startFileIndex - 44, fDosChannel);
            }
            if (endFileIndex < fileLength) {
                AppLogger.d("copy tail, endInMills:%d, endFileIndex:%d", endInMills, endFileIndex);
                // Copies from the end offset to the end of the file, so the tail follows the head
                // directly.
                fDisChannel.transferTo(endFileIndex, fileLength - endFileIndex, fDosChannel);
            }
            outPath = outWavFilePath;

        } catch (Throwable e1) {
            e1.printStackTrace();
            // Failures are rethrown unchecked so the Observable reports an error instead of
            // returning a null path.
            throw new RuntimeException(e1);
        } finally {
            FileUtils.closeQuietly(fDis);
            FileUtils.closeQuietly(fDos);
            AppLogger.i("cost ts:%d", (SystemClock.elapsedRealtime() - startTs));
        }
        return outPath;
    }

    /**
     * 写出wav文件头
     */
    public static void writeWavHeader(RandomAccessFile fDos, int rate, int channels, int bitSample, int dataLenInByte) {
        // The RIFF chunk size is the data length plus 36, the fmt chunk is 16 bytes with format 1,
        // and byte rate, block align, bits per sample and data length follow. Each value is
        // byte-reversed because RandomAccessFile writes big-endian while WAV fields are
        // little-endian.
        try {
            // Truncating to zero drops any earlier content so the header starts at byte 0.
            fDos.setLength(0);
            fDos.writeBytes("RIFF");
            fDos.writeInt(Integer.reverseBytes(dataLenInByte + 36));
            fDos.writeBytes("WAVE");
            fDos.writeBytes("fmt ");
            fDos.writeInt(Integer.reverseBytes(16));
            fDos.writeShort(Short.reverseBytes((short) 1));
            fDos.writeShort(Short.reverseBytes((short) channels));
            fDos.writeInt(Integer.reverseBytes(rate));
            // Example: 44100 Hz stereo 16-bit gives byteRate 176400 and blockAlign 4.
            int byteRate = rate * channels * bitSample / 8;
            fDos.writeInt(Integer.reverseBytes(byteRate));
            short blockAlign = (short) ((bitSample * channels) / 8);
            fDos.writeShort(Short.reverseBytes(blockAlign));
            short bsPerSample = (short) bitSample;
            fDos.writeShort(Short.reverseBytes(bsPerSample));
            fDos.writeBytes("data");
            fDos.writeInt(Integer.reverseBytes(dataLenInByte));
        } catch (Throwable e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
    }

    /**
     * Converts a time in milliseconds with the given sample rate and frame size, rounded.
     */
    public static int timeToSample(double time, int sampleRate, int bytesPerFrame) {
        // For non-negative values, adding 0.5 before the int cast rounds to nearest; e.g. 500 ms
        // at 8000 Hz with 2-byte frames gives 2000.
        return (int) ((time) / 1000 * sampleRate * 1.0 / bytesPerFrame + 0.5);
    }

    // byte offset in the file for the given time, idx to appropriate byte
    private static int msToBytes(int rate, int channels, int bits, int ms) {
        // Frames truncate toward zero and bits / 8 is integer division; e.g. 44100 Hz stereo
        // 16-bit at 1500 ms gives 66150 frames and 264600 bytes, plus 44 makes 264644.
        long frames = (long) (rate * (ms / 1000.0));
        int byteCount = (int) (frames * (bits / 8) * channels) + 44;// 44=waveheader len
        return byteCount;
    }

}
