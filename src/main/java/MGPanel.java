/*
 * A mole-whacking game panel. The constructor loads images and sounds from class-relative
 * resources. A java.util.Timer task posts each tick's state update to the Swing event thread and
 * asks for a repaint. The tick in run moves through the phases title, start countdown, game,
 * optional extension, extension game and game over, then back to init. The mouse adapter swings
 * the hammer, scores hits and disables the hammer after bad targets. Everything shares the phase,
 * the ten enemy slots and the hammer fields, and start must swap the slow title timer for the fast
 * 16 ms game timer.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MGPanel extends JPanel
{
	/**
	 * Hammer states held in jotaiPH; the first three values also index imagePHs directly in paint.
	 */
	private final int JOTAI_PH_FUTU = 0;
	private final int JOTAI_PH_TATAKU = 1;
	private final int JOTAI_PH_GABYO = 2;
	private final int JOTAI_PH_ROCK = 3;
	/**
	 * Enemy slot states held in jotaiTekis; JOTAI_NASI marks a free slot that a spawn may fill.
	 */
	private final int JOTAI_NASI = -1;
	private final int JOTAI_DERU = 1;
	private final int JOTAI_MOGURA = 2;
	private final int JOTAI_YARARETA = 3;
	private final int JOTAI_GABYO = 4;
	private final int JOTAI_ROCK = 5;
	public final static int PHASE_TITLE = 0;
	public final static int PHASE_START = 1;
	public final static int PHASE_GAME = 2;
	public final static int PHASE_EXTEND = 3;
	public final static int PHASE_EXTEND_GAME = 4;
	public final static int PHASE_GAMEOVER = 5;
	public int phase = PHASE_TITLE;

	private MGMouseAdapter mgma = null;
	/**
	 * Top-left corner of the hammer image, always the cursor position minus 100 on both axes.
	 */
	private int px = 0;
	private int py = 0;
	/**
	 * Ten enemy slots kept as parallel arrays indexed by slot number.
	 */
	private int[] xTekis = new int[10];
	private int[] yTekis = new int[10];
	private int yUsisi = 0;

	private BufferedImage imageBackground = null;
	private BufferedImage[] imageDerus = null;
	private BufferedImage[] imagePHs = null;
	private int jotaiPH = 0;
	/**
	 * Ticks left while the hammer is disabled by a bad hit.
	 */
	private int timePH = 0;
	private BufferedImage[] imageTekis = null;
	private int[] jotaiTekis = new int[10];
	private int[] timeTekis = new int[10];
	private BufferedImage imageUsisi = null;
	/**
	 * Frames left for the sliding image; paint, not run, counts this down.
	 */
	private int timeUsisi = 0;

	/**
	 * Ticks until the next spawn attempt.
	 */
	private int timeNext = 0;
	private Timer timerThis = null;

	/**
	 * Start countdown in ticks; 180 ticks at the 16 ms period is about three seconds.
	 */
	private int timeStart = 3 * 60;
	private Font fontStart = new Font("ＭＳ ゴシック", Font.BOLD, 60);

	private int score = 0;
	private Font fontScore = new Font("ＭＳ ゴシック", Font.BOLD | Font.ITALIC, 24);

	/**
	 * Play time in ticks; paint shows time / 60, so 1859 first shows as 30.
	 */
	private int time = 1859;
	private Font fontTime = new Font("ＭＳ ゴシック", Font.BOLD, 24);

	private Font fontExtraGame = new Font("ＭＳ ゴシック", Font.BOLD, 60);

	private Font fontGameOver = new Font("ＭＳ ゴシック", Font.BOLD, 48);

	private MGTitle title = null;

	private KSoundWave waveTitle = null;
	private KSoundMidi midiMoguraDance = null;
	private KSoundMidi midiMoguraDance2 = null;
	private KSoundWave waveMoguraDeru = null;
	private KSoundWave wavePicoHammerMiss = null;
	private KSoundWave wavePicoHammerHit = null;
	private KSoundWave wavePicoHammerGabyo = null;
	private KSoundWave wavePicoHammerRock = null;
	private KSoundWave waveUsisi = null;
	private KSoundWave waveFade = null;
	private KSoundWave waveGameOver = null;

	/**
	 * Any exception while loading is printed and shown in a dialog; init is then skipped, so no
	 * timer runs.
	 */
	public MGPanel()
	{
		try
		{
			super.setPreferredSize(new Dimension(800, 600));
			super.setLayout(null);

			this.mgma = new MGMouseAdapter();
			super.addMouseListener(mgma);
			super.addMouseMotionListener(mgma);

			{
				InputStream is = getClass().getResourceAsStream("image/Background.jpg");
				this.imageBackground = ImageIO.read(is);
				is.close();
			}
			{
				this.imagePHs = new BufferedImage[3];
				{
					InputStream is = getClass().getResourceAsStream("image/PH00.gif");
					this.imagePHs[0] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/PH01.gif");
					this.imagePHs[1] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/PHGabyo.gif");
					this.imagePHs[2] = ImageIO.read(is);
					is.close();
				}
			}
			{
				this.imageDerus = new BufferedImage[2];
				{
					InputStream is = getClass().getResourceAsStream("image/Deru00.gif");
					this.imageDerus[0] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/Deru01.gif");
					this.imageDerus[1] = ImageIO.read(is);
					is.close();
				}
			}
			{
				this.imageTekis = new BufferedImage[4];
				{
					InputStream is = getClass().getResourceAsStream("image/Mogura00.gif");
					this.imageTekis[0] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/Mogura01.gif");
					this.imageTekis[1] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/Gabyo00.gif");
					this.imageTekis[2] = ImageIO.read(is);
					is.close();
				}
				{
					InputStream is = getClass().getResourceAsStream("image/Rock00.gif");
					this.imageTekis[3] = ImageIO.read(is);
					is.close();
				}
			}
			{
				InputStream is = getClass().getResourceAsStream("image/Usisi00.gif");
				this.imageUsisi = ImageIO.read(is);
				is.close();
			}

			this.waveMoguraDeru = new KSoundWave(this, "sound/MoguraDeru.wav", false);
			this.wavePicoHammerMiss = new KSoundWave(this, "sound/PicoHammerMiss.wav", false);
			this.wavePicoHammerHit = new KSoundWave(this, "sound/PicoHammerHit.wav", false);
			this.wavePicoHammerGabyo = new KSoundWave(this, "sound/PicoHammerGabyo.wav", false);
			this.wavePicoHammerRock = new KSoundWave(this, "sound/PicoHammerRock.wav", false);
			this.waveUsisi = new KSoundWave(this, "sound/USS3.wav", false);
			this.waveFade = new KSoundWave(this, "sound/Fade.wav", false);
			this.waveGameOver = new KSoundWave(this, "sound/GameOver.wav", false);

			this.title = new MGTitle(this);

			// Must follow the MGTitle construction, because init calls title.init.
			this.init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "ERROR : " + e.toString());
		}
	}

	/**
	 * Resets the game and starts the title timer (2 s delay, 70 ms period); it does not cancel an
	 * earlier timer, so callers cancel first.
	 */
	public void init()
	{
		this.phase = PHASE_TITLE;
		this.jotaiPH = this.JOTAI_PH_FUTU;
		this.score = 0;
		this.time = 1859;
		this.timeNext = 0;
		this.title.init();
		for(int i = 0; i < 10; i++)
		{
			this.jotaiTekis[i] = this.JOTAI_NASI;
		}

		this.timerThis = new Timer();
		this.timerThis.scheduleAtFixedRate(new TimerActionListener(), 2000, 70);
	}

	/**
	 * Cancelling stops the title schedule before the 16 ms game schedule begins, so two timers
	 * never drive run together.
	 */
	public void start()
	{
		this.timerThis.cancel();

		this.jotaiPH = this.JOTAI_PH_FUTU;
		this.timeStart = 3 * 60;
		this.timerThis = new Timer();
		this.timerThis.scheduleAtFixedRate(new TimerActionListener(), 500, 16);

		this.phase = PHASE_START;
	}

	/**
	 * One game tick, run on the event thread by TimerActionListener.
	 */
	public void run()
	{
		switch(this.phase)
		{
		case PHASE_TITLE:
			this.title.run();
			break;
		case PHASE_START:
			this.timeStart--;
			if(this.timeStart <= 0)
			{
				this.midiMoguraDance = new KSoundMidi(this, "sound/MoguraDance.mid", false);
				this.midiMoguraDance.start();

				this.phase = PHASE_GAME;
			}
			break;
		case PHASE_GAME:
		case PHASE_EXTEND_GAME:
			this.time--;
			// With score 50 or more at the end of the regular game, a 300-tick extension banner
			// follows; any other end, including the end of the extension game, leads to 600 ticks
			// of game over.
			if(this.time == 0)
			{
				if(this.phase == PHASE_GAME && this.score >= 50)
				{
					this.time = 300;
					this.phase = PHASE_EXTEND;
				}
				else
				{
					this.time = 600;
					this.phase = PHASE_GAMEOVER;
				}
				break;
			}

			// While disabled, the sound plays when 30 of the 60 ticks remain, and the hammer
			// becomes normal at 0.
			if(this.jotaiPH == this.JOTAI_PH_GABYO || this.jotaiPH == this.JOTAI_PH_ROCK)
			{
				this.timePH--;
				if(this.timePH == 30) this.waveUsisi.start();
				if(this.timePH <= 0) this.jotaiPH = this.JOTAI_PH_FUTU;
			}

			this.timeNext--;
			if(this.timeNext <= 0)
			{
				// Only the first free slot is filled; if all ten are busy nothing spawns, yet
				// timeNext is still reset.
				for(int i = 0; i < 10; i++)
				{
					if(this.jotaiTekis[i] == this.JOTAI_NASI)
					{
						this.jotaiTekis[i] = this.JOTAI_DERU;
						// pick positions until the new one overlaps no active enemy
						while(true)
						{
							int j;
							// The ranges 0–549 and 0–399 keep a 100-pixel sprite inside the
							// 800x600 panel.
							this.xTekis[i] = (int)(Math.random() * (800 - 250));
							this.yTekis[i] = (int)(Math.random() * (600 - 200));
							for(j = 0; j < 10; j++)
							{
								if(i != j && this.jotaiTekis[j] != this.JOTAI_NASI && this.xTekis[j] - 100 < this.xTekis[i] && this.xTekis[i] < this.xTekis[j] + 100 && this.yTekis[j] - 100 < this.yTekis[i] && this.yTekis[i] < this.yTekis[j] + 100) break;
							}
							// j reaches 10 only when the inner loop ran to its end without finding
							// a clash.
							if(j >= 10) break;
						}
						this.timeTekis[i] = 60;
						break;
					}
				}
				// Regular play waits 15 + (0..29) = 15 to 44 ticks; in the extension the truncated
				// offset runs from -10 to 19, giving 5 to 34 ticks.
				this.timeNext = 15 + (int)(Math.random() * 30 - (this.phase == PHASE_EXTEND_GAME ? 10 : 0));
			}

			for(int i = 0; i < 10; i++)
			{
				if(this.jotaiTekis[i] != this.JOTAI_NASI)
				{
					this.timeTekis[i]--;
					switch(this.jotaiTekis[i])
					{
					case JOTAI_DERU:
						if(this.timeTekis[i] <= 0)
						{
							double rnd = Math.random();
							// Regular play yields a mole 94%, GABYO 3% and ROCK 3% of the time;
							// the extension uses thresholds 0.88 and 0.94, giving 88%, 6% and 6%.
							if(rnd < 0.94 - (this.phase == PHASE_EXTEND_GAME ? 0.06 : 0))
							{
								this.jotaiTekis[i] = this.JOTAI_MOGURA;
							}
							else if(rnd < 0.97 - (this.phase == PHASE_EXTEND_GAME ? 0.03 : 0))
							{
								this.jotaiTekis[i] = this.JOTAI_GABYO;
							}
							else
							{
								this.jotaiTekis[i] = this.JOTAI_ROCK;
							}
							this.waveMoguraDeru.start();
							// A revealed target stays for 180 ticks unless a hit shortens it.
							this.timeTekis[i] = 60 * 3;
						}
						break;
					case JOTAI_MOGURA:
					case JOTAI_YARARETA:
					case JOTAI_GABYO:
					case JOTAI_ROCK:
						// Visible states all end when their own timer runs out; a hit mole was
						// given 30 ticks.
						if(this.timeTekis[i] <= 0)
						{
							this.jotaiTekis[i] = this.JOTAI_NASI;
						}
						break;
					}
				}
			}
			break;
		case PHASE_EXTEND:
			this.time--;
			// The fade sound plays when 210 ticks of the banner remain.
			if(this.time == 60 * 3 + 30) this.waveFade.start();
			if(this.time == 0)
			{
				this.phase = PHASE_EXTEND_GAME;
				this.time = 1859;

				this.midiMoguraDance2 = new KSoundMidi(this, "sound/MoguraDance2.mid", false);
				this.midiMoguraDance2.start();
			}
			break;
		case PHASE_GAMEOVER:
			this.time--;
			if(this.time == 60 * 8) this.waveGameOver.start();
			if(this.time == 0)
			{
				// The old timer must be cancelled because init creates a new one.
				this.timerThis.cancel();
				this.init();
			}
			break;
		}
	}

	@Override
	public void paint(Graphics g)
	{
		if(this.phase == PHASE_TITLE)
		{
			this.title.paint(g);
			return;
		}

		g.drawImage(this.imageBackground, 0, 0, 800, 600, this);

		if(this.phase == PHASE_START)
		{
			g.setColor(Color.yellow);
			g.setFont(this.fontStart);
			g.drawString("ゲームスタート", 180, 300);
		}

		for(int i = 0; i < 10; i++)
		{
			if(this.jotaiTekis[i] != this.JOTAI_NASI)
			{
				switch(this.jotaiTekis[i])
				{
				case JOTAI_DERU:
					// Alternates the two emerging frames every 10 ticks: timeTekis 60 gives frame
					// 0, 59 to 50 give frame 1, 49 to 40 give frame 0.
					g.drawImage(this.imageDerus[(this.timeTekis[i] / 10) % 2], this.xTekis[i], this.yTekis[i], 100, 100, this);
					break;
				case JOTAI_MOGURA:
					g.drawImage(this.imageTekis[0], this.xTekis[i], this.yTekis[i], 100, 100, this);
					break;
				case JOTAI_YARARETA:
					g.drawImage(this.imageTekis[1], this.xTekis[i], this.yTekis[i], 100, 100, this);
					break;
				case JOTAI_GABYO:
					g.drawImage(this.imageTekis[2], this.xTekis[i], this.yTekis[i], 100, 100, this);
					break;
				case JOTAI_ROCK:
					g.drawImage(this.imageTekis[3], this.xTekis[i], this.yTekis[i], 100, 100, this);
					break;
				}
			}
		}

		// Because this countdown runs per paint, its speed follows the repaint rate.
		if(this.timeUsisi > 0)
		{
			this.timeUsisi--;
			// It enters from x = 785 (at 180, 30 × 4.5 = 135 past 650), rests at 650 from 150 down
			// to 30, then slides back out; y jitters by 2 pixels every 5 frames.
			g.drawImage(this.imageUsisi, 650 + (int)(((this.timeUsisi < 150 ? 0 : this.timeUsisi - 150) * 4.5) + ((this.timeUsisi < 30 ? 30 - this.timeUsisi : 0) * 4.5)), this.yUsisi + (this.timeUsisi % 10 < 5 ? 0 : 2), 150, 132, this);
		}

		if(this.jotaiPH == this.JOTAI_PH_FUTU || this.jotaiPH == this.JOTAI_PH_TATAKU)
		{
			g.drawImage(this.imagePHs[this.jotaiPH], this.px, this.py, 100, 88, this);
		}
		else if(this.jotaiPH == this.JOTAI_PH_GABYO)
		{
			g.drawImage(this.imagePHs[this.jotaiPH], this.px, this.py, 100, 88, this);
		}
		else if(this.jotaiPH == this.JOTAI_PH_ROCK)
		{
			// ROCK shows the striking image shaken sideways; timePH % 4 gives offsets of -10, -5,
			// 0 and 5.
			g.drawImage(this.imagePHs[1], this.px + (this.timePH % 4) * 5 - 10, this.py, 100, 88, this);
		}

		g.setColor(Color.yellow);
		g.setFont(this.fontScore);
		g.drawString("得点：" + this.score, 0, 24);

		if(this.phase == PHASE_GAME || this.phase == PHASE_EXTEND_GAME)
		{
			g.setColor(Color.red);
			g.setFont(this.fontTime);
			g.drawString("残り時間：" + (this.time / 60), 300, 24);

			if(this.phase == PHASE_EXTEND_GAME)
			{
				// A new random colour on each frame makes the label flicker.
				g.setColor(new Color((int)(Math.random() * 0x1000000)));
				g.drawString("延長戦", 550, 24);
			}
		}
		else if(this.phase == PHASE_EXTEND)
		{
			g.setColor(Color.red);
			g.setFont(this.fontExtraGame);
			g.drawString("延長戦突入", 240, 300);
		}
		else if(this.phase == PHASE_GAMEOVER)
		{
			g.setColor(Color.lightGray);
			g.setFont(this.fontGameOver);
			g.drawString("ゲームオーバー", 240, 300);
			// Rank message chosen by final score, checked from the highest threshold down.
			if(this.score >= 100)
			{
				g.drawString("すごい！すごい！", 220, 350);
			}
			else if(this.score >= 80)
			{
				g.drawString("かなりの腕前じゃ", 220, 350);
			}
			else if(this.score >= 50)
			{
				g.drawString("おぬしやるのう", 240, 350);
			}
			else if(this.score >= 40)
			{
				g.drawString("もう一歩じゃな", 240, 350);
			}
			else if(this.score >= 20)
			{
				g.drawString("まだまだじゃな", 240, 350);
			}
			else
			{
				g.drawString("がんばるのじゃ", 240, 350);
			}
		}
	}

	/**
	 * Runs on the event thread and changes the same fields as run and paint.
	 */
	private class MGMouseAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			// Only a normal hammer in a play phase can strike; a held or disabled hammer ignores
			// presses.
			if((phase == PHASE_GAME || phase == PHASE_EXTEND_GAME) && jotaiPH == JOTAI_PH_FUTU)
			{
				jotaiPH = JOTAI_PH_TATAKU;
				px = me.getX() - 100;
				py = me.getY() - 100;
				boolean atari = false;
				for(int i = 0; i < 10; i++)
				{
					// The hit box is relative to the slot's corner: for example, a click at (250,
					// 250) gives px = py = 150, which hits a slot at (100, 100) because 150 lies
					// in (50, 190) and (30, 160). Emerging or already-hit slots match the box but
					// do not count as a hit.
					if(jotaiTekis[i] != JOTAI_NASI && px > xTekis[i] - 50 && px < xTekis[i] + 90 && py > yTekis[i] - 70 && py < yTekis[i] + 60)
					{
						if(jotaiTekis[i] == JOTAI_MOGURA)
						{
							atari = true;
							jotaiTekis[i] = JOTAI_YARARETA;
							timeTekis[i] = 30;
							score++;
							wavePicoHammerHit.start();
						}
						else if(jotaiTekis[i] == JOTAI_GABYO)
						{
							atari = true;
							jotaiPH = JOTAI_PH_GABYO;
							// The hammer stays disabled for 60 ticks, and the sliding image shows
							// for 180 frames at the hammer's height.
							timePH = 60;
							timeUsisi = 180;
							yUsisi = py;
							wavePicoHammerGabyo.start();
						}
						else if(jotaiTekis[i] == JOTAI_ROCK)
						{
							atari = true;
							jotaiPH = JOTAI_PH_ROCK;
							timePH = 60;
							timeUsisi = 180;
							yUsisi = py;
							wavePicoHammerRock.start();
						}
					}
				}
				if(!atari)
				{
					wavePicoHammerMiss.start();
				}
			}
		}
		@Override
		public void mouseReleased(MouseEvent me)
		{
			// Release restores only a striking hammer; a disabled hammer waits for timePH to run
			// out.
			if(jotaiPH == JOTAI_PH_TATAKU)
			{
				jotaiPH = JOTAI_PH_FUTU;
				px = me.getX() - 100;
				py = me.getY() - 100;
			}
		}
		@Override
		public void mouseMoved(MouseEvent me)
		{
			// A disabled hammer stays frozen where the bad hit happened.
			if(jotaiPH == JOTAI_PH_FUTU || jotaiPH == JOTAI_PH_TATAKU)
			{
				px = me.getX() - 100;
				py = me.getY() - 100;
			}
		}
		@Override
		public void mouseDragged(MouseEvent me)
		{
			if(jotaiPH == JOTAI_PH_FUTU || jotaiPH == JOTAI_PH_TATAKU)
			{
				px = me.getX() - 100;
				py = me.getY() - 100;
			}
		}
	}

	/**
	 * Runs on the java.util.Timer thread; repaint only queues a paint request, so that paint may
	 * come before or after the posted tick.
	 */
	private class TimerActionListener extends TimerTask
	{
		@Override
		public void run()
		{
			// The tick runs on the Swing event thread, like the mouse handlers and paint.
			SwingUtilities.invokeLater(MGPanel.this::run);
			MGPanel.this.repaint();
		}
	}
}
