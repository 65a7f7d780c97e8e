/*
 * Draws the title screen for an MGPanel and starts the game when the mouse is pressed while the
 * panel is in its title phase. init() resets a tick counter and run() adds one to it per tick.
 * paint() fills the background, draws the title and uses that counter to blink the prompt. The
 * constructor adds its listener to the panel and never removes it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class MGTitle
{
	private MGPanel panel = null;
	private int count = 0;
	private Font fontTitle = new Font("ＭＳ ゴシック", Font.BOLD, 72);
	private Font fontPrompt = new Font("ＭＳ ゴシック", Font.BOLD, 24);

	public MGTitle(MGPanel panel)
	{
		this.panel = panel;
		this.panel.addMouseListener(new MGTitleMouseAdapter());
	}

	public void init()
	{
		this.count = 0;
	}

	public void run()
	{
		this.count++;
	}

	public void paint(Graphics g)
	{
		g.setColor(new Color(0x3e2723));
		g.fillRect(0, 0, 800, 600);

		g.setColor(Color.yellow);
		g.setFont(this.fontTitle);
		g.drawString("モグラたたき", 184, 260);

		// The prompt blinks: shown for 10 run() ticks, hidden for 5.
		if(this.count % 15 < 10)
		{
			g.setColor(Color.white);
			g.setFont(this.fontPrompt);
			g.drawString("クリックでスタート", 292, 400);
		}
	}

	private class MGTitleMouseAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			// Presses in the other phases are MGPanel's own.
			if(panel.phase == MGPanel.PHASE_TITLE)
			{
				panel.start();
			}
		}
	}
}
