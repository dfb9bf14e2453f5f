/*
 * Shows a two-digit number using frames of the 11-frame image f. splitDigits sets tens and units,
 * and draw puts frame digit + 1 at x 84 and at x 90. setValue reloads the image, so the
 * constructor must have run it before draw.
 */
import javax.microedition.lcdui.Graphics;

public class ScoreDisplay
{
	Sprite sprite = null;
	int value;
	int tens, units;

	public static boolean enabled;
	
	public ScoreDisplay(int initValue)
	{
		setValue(initValue);
	}
	
	public void release()
	{
		if(sprite != null)
			sprite.release();
		sprite = null;
		Runtime.getRuntime().gc();
	}
	
	public void setValue(int theValue)
	{
		value = theValue;
		
		release();
		sprite = new Sprite("f", 11);
		sprite.setVisible(true);
		sprite.setFrame(1);
	}
	
	public void splitDigits(int theValue)
	{
		value = theValue;
		
		tens = value / 10;
		units = value % 10;
	}
	
	public void draw(Graphics g)
	{

			sprite.setFrame(tens + 1);
			sprite.setPosition(84, 3);
			sprite.draw(g);
	
			sprite.setFrame(units + 1);
			sprite.setPosition(90, 3);
			sprite.draw(g);
		
	}
}
