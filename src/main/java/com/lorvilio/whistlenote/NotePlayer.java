package com.lorvilio.whistlenote;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import logging.Log;

/**
 * Plays notes through a SoundPool; each note is loaded from its own MIDI asset in the notes/ subfolder of the app's
 * assets folder, one subfolder per octave.
 */
class NotePlayer {

    private final AssetManager assets;
    private SoundPool soundPool;

    // Mapping between file name and sound IDs already loaded on the sound pool
    private final HashMap<String, Integer> soundIds;

    /**
     * @param assets is the AssetManager (context.getAssets())
     */
    NotePlayer(final AssetManager assets) {
        // SoundPool.Builder exists only from API 21. Older versions use the deprecated
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            createNewSoundPool();
        else
            createOldSoundPool();
        this.assets = assets;
        this.soundIds = new HashMap<>();
    }

    /**
     * The octave is passed in separately and not taken from the note. For example, note 69 with
     * octave 4 resolves to notes/4/69.mid.
     */
    private String assetPath(Note note, byte octave){
        return String.format(Locale.US, "notes/%1$d/%2$d.mid", octave, note.getNumber());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool() {
        Log.info("createNewSoundPool");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most two streams play at once, so starting a third stops one that is already playing.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(2)
                .build();
    }

    @SuppressWarnings({ "deprecation" })
    private void createOldSoundPool() {
        Log.info("createOldSoundPool");
        // Params: max streams, stream type, source quality
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    }

    void unloadAll() {
        synchronized (soundIds) {
            // Every loaded ID is unloaded before the map is cleared, so later calls to load read
            // the assets again.
            for(Map.Entry<String, Integer> i : soundIds.entrySet()){
                soundPool.unload(i.getValue());
            }
            soundIds.clear();
        }
    }

    /**
     * Loads the asset of a note into the sound pool, unless it is already loaded.
     * @param note is the note that corresponds to the asset name (number)
     * @param octave is the octave that corresponds to the asset folder: the whole path will be notes/octave/number.mid
     */
    void load(Note note, byte octave) {
        String path = assetPath(note, octave);
        // Each path is loaded once. A failed load is not recorded, so it is retried on the next
        // call.
        if (soundIds.containsKey(path)) {
            return;
        }
        try {
            AssetFileDescriptor assetFileDescriptor = assets.openFd(path);
            // SoundPool loads asynchronously. The ID is stored at once, so play can return true
            // before the sound is ready to be heard.
            int soundId = soundPool.load(assetFileDescriptor, 1);
            assetFileDescriptor.close();
            soundIds.put(path, soundId);
        } catch (IOException ex) {
            Log.warn("Cannot load asset from '%s'", path);
        }
    }

    void release() {
        // The pool is not recreated here, so later load or play calls on this instance reach a
        // released pool.
        soundPool.release();
        soundIds.clear();
    }

    /**
     * Plays a note that was loaded before.
     * @param note is the note that corresponds to the asset name (number)
     * @param octave is the octave that corresponds to the asset folder: the whole path will be notes/octave/number.mid
     * @return true if the note was found and played back
     */
    boolean play(Note note, byte octave) {
        String path = assetPath(note, octave);
        if (soundIds.containsKey(path)) {
            // The arguments are full volume on both channels, priority 1, no loop and normal rate.
            soundPool.play(soundIds.get(path), 1, 1, 1, 0, 1);
            return true;
        }
        Log.warn("Note %s is not in the list of loaded notes", path);
        return false;
    }

}
