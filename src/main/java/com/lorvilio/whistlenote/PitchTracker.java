package com.lorvilio.whistlenote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a stream of spectrum peaks into a list of MIDI notes.
 */
class PitchTracker implements Serializable {

    private final int[] baseline;
    private final List<Note> notes;
    final private double rate; // frames per second, also the frequency step between spectrum bins
    private int sampleIndex;
    private int[] samples;
    private double threshold; // detection sensitivity: higher values discard more stray hits

    /**
     *
     * @param maxDuration is the longest note duration to buffer, in milliseconds
     * @param rate is the number of frames per second
     * @param baseline holds the bin offset added to a peak before it is converted to a frequency
     * @param threshold is the detection sensitivity.
     */
    PitchTracker(long maxDuration, double rate, int[] baseline, double threshold) {
        this.baseline = baseline;
        this.rate = rate;
        this.threshold = threshold;
        this.notes = new ArrayList<>();
        // Round up so that the whole duration fits
        samples = new int[(int)Math.ceil(maxDuration*rate/1000)];
    }

    /**
     * Returns the bin of the strongest value when that value is more than threshold times the
     * frame mean, otherwise -1. On a tie the lowest bin is kept.
     */
    int findPeak(double[] frame) {
        int match = 0;
        double peak = 0;
        double avg = 0;
        for (int k = 0;k < frame.length;k++) {
            avg += frame[k];
            if (frame[k] > peak) {
                match = k;
                peak = frame[k];
            }
        }
        avg /= frame.length;
        // A zero average is excluded so the ratio never divides by zero.
        if (avg != 0 && (peak / avg) > threshold)
            return match;
        return -1;
    }

    void reset() {
        notes.clear();
        // No run is open, so the next pitch starts a new one and no pitch of the last session
        // joins it.
        sampleIndex = -1;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void loadNotes(String notes) throws NoteFormatException{
        String[] splitNotes = notes.split("\n");
        if (splitNotes.length < 1) {
            return;
        }
        // Lines are parsed into a temporary list first, so one bad line throws and leaves the
        // existing notes unchanged.
        List<Note> tempList = new ArrayList<>();
        for (String n : splitNotes) {
            tempList.add(new Note(n));
        }
        if(!tempList.isEmpty()){
            this.notes.addAll(tempList);
        }
    }

    /**
     * Keeps a small array of pitches and emits a note if the pitch is stable for enough samples
     * @param pitch is an int representing the number of a sample at which there has been a max value of the Fourier
     *              distribution.
     * @return true if a note was emitted
     */
    boolean onPitch(int pitch) {
        // A sampleIndex of -1 means there is no run. A run is a chain of pitches, each within 2
        // bins of the one before. A run of three or more becomes a note when silence arrives, the
        // pitch jumps, or the array fills. Because pitch 0 counts as silence, bin 0 never starts a
        // run.
        boolean added = false;
        if (sampleIndex < 0) {		// Array restarted after silence
            if (pitch > 0) {
                // Restarting the array; store this value as the first pitch
                samples[0] = pitch;
                sampleIndex = 0;
            }
        } else {		// This array contains at least one pitch
            if (pitch <= 0) {		// sample value is too low; start over
                // Emit a note if there are at least three elements in the array, then reset
                if (sampleIndex + 1 >= 3) {
                    added = emitNote();
                }
                sampleIndex = -1;
            } else {			// sample > 0
                // If the pitch is similar to the latest one, AND there is room at the back of the array
                if (Math.abs(samples[sampleIndex]-pitch) <= 2 && sampleIndex != samples.length - 1) {
                    // copy new pitch to the back of the array
                    sampleIndex++;
                    samples[sampleIndex] = pitch;
                } else {
                    // Pitch was dissimilar or the array is full; add the earlier values to notes
                    if (sampleIndex + 1 >= 3) {
                        added = emitNote();
                    }
                    // And over-write the array with the newer value
                    sampleIndex = 0;
                    // The pitch that broke the previous run becomes the first pitch of the next
                    // one.
                    samples[sampleIndex] = pitch;
                }
            }
        }
        return added;
    }

    /**
     * Finds average pitches in the samples and treats them as a note
     * @return true if new note was created
     */
    private boolean emitNote() {
        boolean added = false;
        double sum = 0.0;
        // Find the average pitch and scale it to a frequency
        for (int k = 0; k <= sampleIndex; k++)
            sum += samples[k];
        // The mean bin plus baseline[0], times rate, gives the frequency. For example, bins 10, 11
        // and 12 with baseline 0 and rate 43 give 11 * 43 = 473 Hz.
        double average = (sum / (sampleIndex + 1) + baseline[0]) * rate;

        // Determine the MIDI note number
        byte noteNum = NoteConverter.toNoteNumber(average);

        // If the note number is valid, add a new note to the song's notes list
        if (noteNum >= 0) {
            // The duration is the run length divided by the frame rate. For example, 3 frames at
            // 43 per second give (long)(1000 / 43 * 3) = 69 ms.
            notes.add(new Note(noteNum, (long)(1000f/rate*(sampleIndex + 1))));
            added = true;
        }
        return added;
    }


    Note getLastNote() {
        return (!notes.isEmpty()) ? notes.get(notes.size() - 1) : null;
    }

    /**
     * Returns the live list, so changes by callers affect this tracker.
     */
    List<Note> getNotes() {
        return notes;
    }

    /**
     * Each line is the name followed by the octave, which the string constructor of Note parses
     * back for octaves 0 to 9 as long as the note names are unchanged.
     */
    public String toText() {
        StringBuilder text = new StringBuilder();
        for(Note k : notes){
            text.append(k.getName());
            text.append(k.getOctave());
            text.append("\n");
        }
        return text.toString();
    }
}
