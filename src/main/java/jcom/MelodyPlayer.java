package jcom;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public class MelodyPlayer implements SoundListener
{
    /*
     *  0 = playing
     *  1 = idle
     */
    private volatile int playState = 1;
    
    private Sound sound = null;
    private volatile int currentPriority = 0;
    
    static int soundCount = 8;
    static byte[][] soundData = new byte[soundCount][];
    int[] dataSizes = new int[] { 10000, 4066, 114, 79, 169, 4026, 8000, 3388 };
    byte[] priorities = new byte[] { 3, 2, 4, 4, 4, 3, 2, 2 };
    int[] soundTypes = new int[] { 5, 5, 1, 1, 1, 5, 5, 5 };
    
    
    public void releaseSound()
    {
        sound.stop();
        sound.release();
    }
    
    public void soundStateChanged(Sound sound, int state)
    {
        if ((sound == this.sound) && (state == 1))
        {
            setPlayState(1);
            currentPriority = 0;
        }
    }
    
    private synchronized void setPlayState(int state)
    {
        playState = state;
    }
    
    public void stopPlaying()
    {
        sound.stop();
        currentPriority = 0;
    }

    /**
     * Play a sound effect; a playing sound is only interrupted
     * by one with a higher value in priorities.
     */
    public void playSound(int sound, int volume)
    {
        // A new effect is started only when its priority exceeds that of the current one;
        // currentPriority is reset to 0 when the sound finishes, so any effect may then play.
        if (priorities[sound] > currentPriority)
        {
            if (GameScreen.soundEnabled[0])
            {
                try
                {
                    // A sound still playing is stopped before init reloads its data.
                    if (playState == 0)
                    {
                        this.sound.stop();
                    }

                    this.sound.init(soundData[sound], soundTypes[sound]);
                    this.sound.play(1);
                    setPlayState(0);
                    currentPriority = priorities[sound];
                }
                catch (Exception ex)
                {
                    // Any failure leaves the player idle with no priority, so the next effect is
                    // not blocked.
                    setPlayState(1);
                    currentPriority = 0;
                }
            }
        }
    }

    public void loadSounds()
    {
        int i = 0;
        try
        {
            for (i = 0; i < soundCount; i++)
            {
                InputStream is = null;
                System.gc();
                
                // Resources 0 to 4 load from "/1" to "/5", the rest from "/16" to "/18".
                if(i < 5)
                    is = getClass().getResourceAsStream("/" + (i + 1));
                else
                    is = getClass().getResourceAsStream("/" + (11 + i));
                

                // Each buffer has the fixed size in dataSizes; reads go on until it is full or the
                // stream ends.
                soundData[i] = new byte[dataSizes[i]];
                for (int n = 0, r; n < dataSizes[i] && (r = is.read(soundData[i], n, dataSizes[i] - n)) > 0; n += r);
                is.close();
            }
        }
        catch (Exception ex)
        {
            // One failed load ends the loop, so later sounds stay null and the index shows where
            // it stopped.
            System.gc();
            System.out.println("Error in melodi:" + i);
        }
    }
    
    
    public MelodyPlayer()
    {
        loadSounds();
        // Sound 0 must be loaded here, since the Sound object is built from its data.
        sound = new Sound(soundData[0], 5);
        sound.setSoundListener(this);
        currentPriority = 0;
    }
}
