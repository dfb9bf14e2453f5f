/**
 * Shows a number as two digits from the sprite file "f": splitValue splits the value into tens and
 * ones, and draw shows frame 1 plus each digit, side by side.
 */
public class NumberDisplay {

	TileMap tiles = null;

	int value;
	int tens;
	int ones;

 	public NumberDisplay (int theValue)
	{
		setValue(theValue);
	}

	public void release()
	{
			if (tiles!=null) tiles.update();
			tiles = null;
			System.gc();
	}

	public void setValue(int theValue)
	{
		value = theValue;
		tiles = new TileMap("f");
		tiles.setVisible(true);
		tiles.seekFrame(1);
	}

	public void splitValue(int theValue)
	{
		value = theValue;
		// Example: 47 gives tens 4 and ones 7, drawn as frames 5 and 8.
		tens = (value)/10;
		ones = (value)%10;
	}

	public void draw()
	{
		tiles.seekFrame(1+tens); 
		tiles.setDrawPosition(60,1);
		tiles.draw();
		tiles.seekFrame(1+ones); 
		tiles.setDrawPosition(64,1);
		tiles.draw();
	}
}
