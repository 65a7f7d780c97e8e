/*
 * Opens a window that holds one MGPanel, takes the panel's preferred size and ends the program
 * when closed.
 */
import javax.swing.JFrame;

public class MGFrame
{
	public static void main(String[] args)
	{
		JFrame frame = new JFrame("モグラたたき");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new MGPanel());
		frame.pack();
		frame.setVisible(true);
	}
}
