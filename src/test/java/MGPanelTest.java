/*
 * Drives a real MGPanel through its phases by reading and writing its private fields with
 * reflection, sending it mouse events and calling run() directly as game ticks. Each test starts
 * from a new panel on the title screen. The tests cover the move from title to game with music,
 * how slots come up and go away, hits, misses and stuns, the branch taken when time runs out,
 * painting of each phase, and how the two sound classes handle a missing file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.sound.midi.Sequencer;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs a real MGPanel headless, on the ALSA stand-in that surefire names. The panel's own Timer is
// stopped wherever it is made, and the tests tick run() themselves.
public class MGPanelTest
{
	private MGPanel panel = null;

	@BeforeEach
	public void setUp() throws Exception
	{
		this.panel = new MGPanel();
		this.stopTimer();
	}

	@AfterEach
	public void tearDown() throws Exception
	{
		this.stopTimer();
	}

	/**
	 * Looks only at fields declared on the object's own class, so it works on MGPanel and on the
	 * sound objects it holds.
	 */
	private static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void set(String name, Object value) throws Exception
	{
		Field f = MGPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(this.panel, value);
	}

	private int getInt(String name) throws Exception
	{
		// Also reads the JOTAI_ state constants by name.
		return (Integer)get(this.panel, name);
	}

	private void stopTimer() throws Exception
	{
		((Timer)get(this.panel, "timerThis")).cancel();
	}

	private void tick(int n)
	{
		// Each run() call is one game tick; for example, the start phase lasts 3 * 60 of them.
		for(int i = 0; i < n; i++) this.panel.run();
	}

	private void mouse(int id, int x, int y)
	{
		// dispatchEvent hands the press or release straight to the panel's listeners, MGTitle's
		// included, before returning.
		this.panel.dispatchEvent(new MouseEvent(this.panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void click(int x, int y)
	{
		this.mouse(MouseEvent.MOUSE_PRESSED, x, y);
		this.mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	private void startGame() throws Exception
	{
		// The press on the title moves to PHASE_START, and 180 ticks later the game phase begins.
		this.click(400, 300);
		this.stopTimer();
		this.tick(3 * 60);
		assertEquals(MGPanel.PHASE_GAME, this.panel.phase);
	}

	// Puts slot i at (x, y) in the given JOTAI_ state, shown for 180 ticks.
	private void place(int i, String jotai, int x, int y) throws Exception
	{
		((int[])get(this.panel, "jotaiTekis"))[i] = this.getInt(jotai);
		((int[])get(this.panel, "timeTekis"))[i] = 180;
		((int[])get(this.panel, "xTekis"))[i] = x;
		((int[])get(this.panel, "yTekis"))[i] = y;
	}

	private static boolean waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 10 ms for up to 300 tries, about 3 seconds, then checks once more so the
		// final state decides the result.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
		return done.getAsBoolean();
	}

	@Test
	public void panelLoadsEverythingAndOpensOnTitle()
	{
		assertEquals(new Dimension(800, 600), this.panel.getPreferredSize());
		assertEquals(MGPanel.PHASE_TITLE, this.panel.phase);
	}

	@Test
	public void pressOnTitleStartsGameWithMusic() throws Exception
	{
		this.mouse(MouseEvent.MOUSE_PRESSED, 400, 300);
		this.stopTimer();
		assertEquals(MGPanel.PHASE_START, this.panel.phase);
		// At 179 ticks the panel is still in the start phase; the 180th tick moves it on.
		this.tick(3 * 60 - 1);
		assertEquals(MGPanel.PHASE_START, this.panel.phase);
		this.tick(1);
		assertEquals(MGPanel.PHASE_GAME, this.panel.phase);
		Sequencer sequencer = (Sequencer)get(get(this.panel, "midiMoguraDance"), "sequencer");
		assertTrue(sequencer.isRunning());
		// The piece does not loop: its sequencer closes itself at the end.
		assertTrue(waitFor(() -> !sequencer.isOpen()));
	}

	@Test
	public void slotsEmergeShowAndLeave() throws Exception
	{
		this.startGame();
		int[] jotaiTekis = (int[])get(this.panel, "jotaiTekis");
		int[] timeTekis = (int[])get(this.panel, "timeTekis");
		int nasi = this.getInt("JOTAI_NASI");
		this.tick(1);
		// The first slot to come up after the game starts is slot 0, in the emerging state, and it
		// is the only slot that is not empty.
		assertEquals(this.getInt("JOTAI_DERU"), jotaiTekis[0]);
		assertEquals(1, Arrays.stream(jotaiTekis).filter(j -> j != nasi).count());
		int timeNext = this.getInt("timeNext");
		// timeNext, the wait before another slot comes up, lies between 15 and 44 ticks.
		assertTrue(15 <= timeNext && timeNext <= 44, "wait " + timeNext);
		// After 60 ticks in all, slot 0 has become one of the three shown kinds, and its 180-tick
		// show time is still full.
		this.tick(59);
		assertTrue(jotaiTekis[0] == this.getInt("JOTAI_MOGURA") || jotaiTekis[0] == this.getInt("JOTAI_GABYO") || jotaiTekis[0] == this.getInt("JOTAI_ROCK"));
		assertEquals(180, timeTekis[0]);
		this.tick(180);
		assertEquals(nasi, jotaiTekis[0]);
	}

	@Test
	public void pressOverMoleScoresAndPressOverNothingDoesNot() throws Exception
	{
		this.startGame();
		this.place(0, "JOTAI_MOGURA", 200, 200);
		// The hammer's corner is 100 px up-left of the pointer.
		this.click(300, 300);
		// A pointer at (300, 300) puts the hammer's corner at (200, 200), the mole's spot. That
		// scores one point and puts the slot in the hit state for 30 ticks.
		assertEquals(1, this.getInt("score"));
		assertEquals(this.getInt("JOTAI_YARARETA"), ((int[])get(this.panel, "jotaiTekis"))[0]);
		assertEquals(30, ((int[])get(this.panel, "timeTekis"))[0]);
		// A press in the far corner hits nothing, so the score stays the same and the miss clip
		// plays; the test polls because the clip may take a moment to report running.
		this.click(790, 590);
		assertEquals(1, this.getInt("score"));
		Clip miss = (Clip)get(get(this.panel, "wavePicoHammerMiss"), "clip");
		assertTrue(waitFor(miss::isRunning));
	}

	@Test
	public void gabyoAndRockStunTheHammerFor60Ticks() throws Exception
	{
		this.startGame();
		// Each pair gives an obstacle state and the hammer state that hitting it causes.
		for(String[] kind : new String[][] { { "JOTAI_GABYO", "JOTAI_PH_GABYO" }, { "JOTAI_ROCK", "JOTAI_PH_ROCK" } })
		{
			this.place(0, kind[0], 200, 200);
			this.place(1, "JOTAI_MOGURA", 500, 400);
			int score = this.getInt("score");
			this.click(300, 300);
			assertEquals(this.getInt(kind[1]), this.getInt("jotaiPH"));
			// The stun sets timeUsisi to 180 and yUsisi to the obstacle's y.
			assertEquals(180, this.getInt("timeUsisi"));
			assertEquals(200, this.getInt("yUsisi"));
			// After 59 ticks the stun still holds, so a press over the mole at (500, 400) scores
			// nothing; the 60th tick brings back the normal hammer, and the same press then
			// scores.
			this.tick(59);
			this.click(600, 500);
			assertEquals(score, this.getInt("score"));
			this.tick(1);
			assertEquals(this.getInt("JOTAI_PH_FUTU"), this.getInt("jotaiPH"));
			this.click(600, 500);
			assertEquals(score + 1, this.getInt("score"));
		}
	}

	@Test
	public void timeUpLeadsToGameOverOrExtensionAndBackToTitle() throws Exception
	{
		this.startGame();
		// A score of 49 at time up leads to game over, while 50 leads to the extension.
		this.set("score", 49);
		this.set("time", 1);
		this.tick(1);
		assertEquals(MGPanel.PHASE_GAMEOVER, this.panel.phase);
		// Game over lasts 600 ticks, then the panel returns to the title with the score back at 0.
		this.tick(599);
		assertEquals(MGPanel.PHASE_GAMEOVER, this.panel.phase);
		this.tick(1);
		this.stopTimer();
		assertEquals(MGPanel.PHASE_TITLE, this.panel.phase);
		assertEquals(0, this.getInt("score"));

		this.startGame();
		this.set("score", 50);
		this.set("time", 1);
		this.tick(1);
		assertEquals(MGPanel.PHASE_EXTEND, this.panel.phase);
		// The extension screen lasts 300 ticks before the extended game begins, and that game's
		// music has loaded.
		this.tick(300);
		assertEquals(MGPanel.PHASE_EXTEND_GAME, this.panel.phase);
		assertNotNull(get(get(this.panel, "midiMoguraDance2"), "sequencer"));
		// The extended game always ends in game over.
		this.set("time", 1);
		this.tick(1);
		assertEquals(MGPanel.PHASE_GAMEOVER, this.panel.phase);
	}

	@Test
	public void paintDrawsEveryPhaseAndTheTitleBlinks() throws Exception
	{
		// The counter is 0 for the first paint and 10 for the second; 0 % 15 shows the prompt and
		// 10 % 15 hides it, so the two frames must differ.
		BufferedImage shown = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		BufferedImage hidden = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		this.panel.paint(shown.getGraphics());
		this.tick(10);
		this.panel.paint(hidden.getGraphics());
		assertFalse(Arrays.equals(shown.getRGB(0, 0, 800, 600, null, 0, 800), hidden.getRGB(0, 0, 800, 600, null, 0, 800)));

		String[] jotais = { "JOTAI_DERU", "JOTAI_MOGURA", "JOTAI_YARARETA", "JOTAI_GABYO", "JOTAI_ROCK" };
		// Slots 0 to 4 each get one drawable state, 110 px apart, so a single paint draws them
		// all.
		for(int i = 0; i < jotais.length; i++) this.place(i, jotais[i], i * 110, 300);
		this.set("timeUsisi", 180);
		Graphics g = shown.getGraphics();
		// Sets each phase from PHASE_START through PHASE_GAMEOVER by hand, with jotaiPH cycling
		// through 0 to 3; the test passes as long as no paint call throws.
		for(int phase = MGPanel.PHASE_START; phase <= MGPanel.PHASE_GAMEOVER; phase++)
		{
			this.panel.phase = phase;
			this.set("jotaiPH", phase % 4);
			this.panel.paint(g);
		}
	}

	@Test
	public void missingSoundThrowsButMissingMusicDoesNot()
	{
		// KSoundWave lets the FileNotFoundException out, while KSoundMidi catches it, so its
		// start() must return quietly.
		assertThrows(FileNotFoundException.class, () -> new KSoundWave(this.panel, "sound/None.wav", false));
		new KSoundMidi(this.panel, "sound/None.mid", false).start();
	}
}
