import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public class KSoundMidi implements MetaEventListener
{
	private final int META_END_OF_TRACK = 47;
	private Sequencer sequencer = null;
	private boolean loop = false;

	public KSoundMidi(Component component, String name, boolean loop)
	{
		this.loop = loop;
		// A piece that fails to load leaves sequencer null, and the game goes on without music.
		try
		{
			InputStream is = component.getClass().getResourceAsStream(name);
			if(is == null) throw new FileNotFoundException(name);
			Sequence sequence = MidiSystem.getSequence(new BufferedInputStream(is));
			is.close();
			Sequencer sequencer = MidiSystem.getSequencer();
			sequencer.setSequence(sequence);
			sequencer.addMetaEventListener(this);
			sequencer.open();
			this.sequencer = sequencer;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void start()
	{
		if(this.sequencer == null) return;
		this.sequencer.setTickPosition(0);
		if(this.loop) this.sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
		this.sequencer.start();
	}

	@Override
	public void meta(MetaMessage meta)
	{
		// A piece that does not loop closes its sequencer, and the synthesizer with it, when it ends.
		if(meta.getType() == this.META_END_OF_TRACK && !this.loop)
		{
			this.sequencer.close();
		}
	}
}
