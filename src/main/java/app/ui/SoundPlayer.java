/*
 * Loads a fixed set of sound assets into a SoundPool once, grouped by base name, and plays a
 * random variant of a group on request. The single shared instance is created lazily with
 * double-checked locking on the volatile field.
 */
package app.ui;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SoundPlayer {
    public static volatile SoundPlayer instance;
    /**
     * Seeded from the current time; decides which variant play picks.
     */
    public Random random = new Random(new Date().getTime());
    /**
     * Maps a group name to the SoundPool sample ids loaded for it.
     */
    public Map<String, List<Integer>> soundIds = new HashMap();
    public final SoundPool soundPool;

    public static SoundPlayer getInstance(AssetManager assetManager) {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer(assetManager);
                }
            }
        }
        return instance;
    }

    public SoundPlayer(AssetManager assetManager) {
        // At most three streams play at the same time.
        this.soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_GAME).build()).setMaxStreams(3).build();
        for (String file : new String[]{"ButtonMove-1.mp3", "ButtonMove-2.mp3", "ButtonMove-3.mp3", "ButtonMove-4.mp3"}) {
            if (!file.equals("bootanim0.raw") && !file.equals("bootanim1.raw")) {
                // Sounds are grouped under the name before '-', or before the extension.
                int pos = file.indexOf('-');
                // E.g. ButtonMove-3.mp3 goes under ButtonMove; a name without '-' such as
                // click.mp3 would go under click.
                String key = pos < 0 ? file.substring(0, file.indexOf('.')) : file.substring(0, pos);
                List<Integer> list = this.soundIds.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    this.soundIds.put(key, list);
                }
                try {
                    AssetFileDescriptor afd = assetManager.openFd("sounds/" + file);
                    // load returns the id at once while decoding continues in the background, so
                    // an early play of it can be silent.
                    list.add(Integer.valueOf(this.soundPool.load(afd, 1)));
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void play(String id) {
        List<Integer> list = this.soundIds.get(id);
        if (list == null) {
            return;
        }
        // Picks uniformly among the group's variants at full volume, priority 1, no loop, normal
        // rate; an unknown id does nothing.
        this.soundPool.play(list.get(this.random.nextInt(list.size())).intValue(), 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
