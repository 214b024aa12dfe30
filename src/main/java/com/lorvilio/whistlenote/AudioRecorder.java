package com.lorvilio.whistlenote;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import java.util.Queue;

import logging.Log;

/**
 * Records mono 16-bit audio on its own thread. Each read becomes a windowed FFT power spectrum in
 * decibels, which is offered to the shared queue. The constructor starts the thread, so
 * constructing an instance starts recording.
 */
class AudioRecorder implements Runnable {

    private volatile boolean stopRequested = false;

    private int bufferSize;
    private AudioRecord recorder;
    private FastFourierTransformer fft;
    private Queue<SampleBuffer> frames;

    AudioRecorder(int sampleRate, int maximumBufferSize, Queue<SampleBuffer> frames) {
        // Determine the buffer size needed
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code instead of a size when the rate or format
        // is unsupported.
        if (size == AudioRecord.ERROR || size == AudioRecord.ERROR_BAD_VALUE) {
            throw new RuntimeException("The device cannot support audio recording for this app. BUFFER_CALC_FAILED "
                    + Integer.toString(size));
        }
        // Round the buffer up to a power of 2
        int bufferSize = (size > 1) ? Integer.highestOneBit(size - 1) << 1 : 1;
        // The size is rounded up to a power of two, so 3000 bytes becomes 4096. The size - 1 keeps
        // an exact power such as 4096 at 4096.
        if (bufferSize > maximumBufferSize) {
            throw new RuntimeException("The device cannot support audio recording for this app. INSUFFICIENT_BUFFER");
        }
        // Save the buffer size
        this.bufferSize = bufferSize;
        // Initialize the FFT
        this.fft = new FastFourierTransformer(DftNormalization.STANDARD);
        // Create the recorder
        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
        if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new RuntimeException("The device cannot support audio recording for this app. INIT_FAILED");
        }
        Log.info("Audio Record initialized; buffer size is %d", bufferSize);
        // Save the output queue
        this.frames = frames;
        // Create and start the thread
        new Thread(this, AudioRecorder.class.getName()).start();
        Log.info("Thread started");
    }

    /*
	 * Computes the Blackman-Harris window of the given size.
	 * y[n] = a0 - a1*cos(2*pi*n/(N-1)) + a2*cos(4*pi*n/(N-1)) - a3*cos(6*pi*n/(N-1))
	 */
    private static double[] blackmanHarrisWindow(int size) {
        final double a0 = 0.35875;
        final double a1 = 0.48829;
        final double a2 = 0.14128;
        final double a3 = 0.01168;
        double[] buffer = new double[size];
        for (int n = 0;n < size;n++)
            buffer[n] = a0 - a1 * Math.cos(2 * Math.PI * n / (size - 1)) +
                    a2 * Math.cos(4 * Math.PI * n / (size - 1)) -
                    a3 * Math.cos(6 * Math.PI * n / (size - 1));
        return buffer;
    }

    void stop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // Set the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // Start the recording
        recorder.startRecording();

        // The buffer size is in bytes and each 16-bit sample takes two, so 4096 bytes gives 2048
        // samples. The transform rejects lengths that are not a power of two, so this count must
        // be one.
        short[] samples = new short[bufferSize / 2];
        double[] input = new double[samples.length];
        double[] window = blackmanHarrisWindow(input.length);
        // stopRequested is volatile, so a stop() call from another thread is seen here. The
        // recorder is then stopped and released on this thread.
        while (!stopRequested) {
            // Read samples
            int read = recorder.read(samples, 0, samples.length);
            // A negative read code is logged, that frame is skipped and the read is retried.
            if (read < 1) {
                Log.error("Error reading buffer; code is %d", read);
                continue;
            }
            // Apply the window function
            for (int k = 0; k < input.length; k++)
                input[k] = window[k] * samples[k];
            // Transform into FFT coefficients
            Complex[] coeff = fft.transform(input, TransformType.FORWARD);
            // Convert the lower half of the complex coefficients to power in decibels
            double[] buffer = new double[coeff.length / 2];
            // Only the lower half is kept because the spectrum of a real input is mirrored. A bin
            // with zero power gives negative infinity.
            for (int k = 0; k < buffer.length; k++)
                buffer[k] = 10 * Math.log10(coeff[k].getImaginary() * coeff[k].getImaginary() + coeff[k].getReal() * coeff[k].getReal());
            // Push the coefficients into the queue
            // The result of offer is not checked, so a full bounded queue drops the frame.
            frames.offer(new SampleBuffer(buffer));
        }

        recorder.stop();
        recorder.release();
        Log.info("Recorder terminated");
    }

}
