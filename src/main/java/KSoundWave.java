/*
 * Loads a sampled sound from a resource beside the given component's class into a Clip when built.
 * start() then plays it from its first frame, once or looped without end. A missing resource
 * throws FileNotFoundException from the constructor.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class KSoundWave
{
	private Clip clip = null;
	private boolean loop = false;

	public KSoundWave(Component component, String name, boolean loop) throws Exception
	{
		this.loop = loop;
		InputStream is = component.getClass().getResourceAsStream(name);
		if(is == null) throw new FileNotFoundException(name);
		AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(is));
		this.clip = AudioSystem.getClip();
		this.clip.open(ais);
		// The stream can be closed here because Clip.open reads the audio data into the clip.
		ais.close();
	}

	public void start()
	{
		// A sound still playing is rewound and played again from its beginning.
		this.clip.stop();
		this.clip.setFramePosition(0);
		if(this.loop)
		{
			this.clip.loop(Clip.LOOP_CONTINUOUSLY);
		}
		else
		{
			this.clip.start();
		}
	}
}
