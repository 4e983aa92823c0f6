/*
 * Models an axis-aligned box or, when type is not 3, a circle whose diameter is width, and tests
 * whether two shapes overlap. intersects chooses a box, circle or mixed test from the two types.
 * copyTo and collectBounds copy the shape into a caller's Sprite. drawAt shifts the position only
 * while paint draws.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends SpriteBase
{
	public int x;
	public int y;
	public int width;
	public int height;

	public int groupId;
	/**
	 * 3 means box. intersects treats any other value as a circle, and paint draws 4 as an ellipse.
	 */
	public int type = 3;

	public static boolean circleHitsRect(int x,
										int y,
										int radius,
										Sprite rect)
	{
		// Works from the box centre. It rejects when the circle is farther than half-size plus
		// radius on either axis, accepts when it is within half-size on one axis, and otherwise
		// checks the distance to the nearest corner. Example: box 0,0 10x10 and circle 12,12
		// radius 3 give dx = dy = 7, then 2 and 2, and 8 <= 9, so they overlap.
		int rw = rect.width >> 1;
		int rh = rect.height >> 1;

		int dx = rect.x + rw;
		int dy = rect.y + rh;

		dx = Math.abs(x - dx);
		dy = Math.abs(y - dy);

		boolean overlap;

		if (dx > rw + radius)
			overlap = false;
		else if (dy > rh + radius)
			overlap = false;
		else
		{
			if (dx <= rw)
				overlap = true;
			else if (dy <= rh)
				overlap = true;
			else
			{
				dx -= rw;
				dy -= rh;
				overlap = (dx * dx + dy * dy <= radius * radius);
			}
		}

		return overlap;
	}

	public static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2)
	{
		int dx = x1 - x2;
		int dy = y1 - y2;

		// Touching circles count as overlapping.
		int r = r1 + r2;
		return dx * dx + dy * dy <= r * r;
	}

	@Override
	public int getX(int transform)
	{
		return x;
	}

	@Override
	public int getY(int transform)
	{
		return y;
	}

	@Override
	public int getWidth(int transform)
	{
		return width;
	}

	@Override
	public int getHeight(int transform)
	{
		return height;
	}

	@Override
	public int collectBounds(int transform, Sprite[] sinks, int group)
	{
		// A negative group matches every group.
		boolean hit = (width > 0) && (height > 0) && ((group < 0) || (group == groupId));

		if ((hit == true) && (sinks.length > 0))
			copyTo(sinks[0]);

		return hit ? 1 : 0;
	}

	@Override
	public void drawAt(Graphics g, int x, int y, int transform)
	{
		// The offset applies only during paint and is undone afterwards. transform is unused.
		this.x += x;
		this.y += y;

		paint(g);

		this.x -= x;
		this.y -= y;
	}

	public void copyTo(Sprite target)
	{
		target.x = x;
		target.y = y;
		target.width = width;
		target.height = height;
		target.groupId = groupId;
		target.type = type;
	}

	public boolean intersects(Sprite other)
	{
		boolean overlap;

		if (type == 3)
		{
			if (other.type == 3)
			{
				// Boxes whose edges only touch do not overlap, because every comparison is strict.
				overlap = (other.width + other.x > x) && (other.height + other.y > y) && (x + width > other.x) && (y + height > other.y) && (other.width > 0) && (other.height > 0) && (width > 0) && (height > 0);
			}
			else
			{
				// The circle's centre is half its width from its top-left corner; its height is
				// not used.
				int r = other.width >> 1;
				overlap = circleHitsRect(other.x + r, other.y + r, r, this);
			}

		}
		else if (other.type == 3)
		{
			int r = width >> 1;
			overlap = circleHitsRect(x + r, y + r, r, other);
		}
		else
		{
			int r1 = width >> 1;
			int x1 = x + r1;
			int y1 = y + r1;

			int r2 = other.width >> 1;
			overlap = circlesOverlap(x1, y1, r1, other.x + r2, other.y + r2, r2);
		}

		return overlap;
	}

	public static final Sprite EMPTY = new Sprite();

	@Override
	public void paint(Graphics g)
	{
		if ((width <= 0) || (height <= 0))
			return;

		if (type == 4)
			g.drawArc(x, y, width - 1, height - 1, 0, 360);
		else
			g.drawRect(x, y, width - 1, height - 1);
	}

	@Override
	public String toString()
	{
		return new StringBuffer().append("x,y:").append(x).append(",").append(y).append(", WxH:").append(width).append(",").append(height).toString();
	}
}
