/*
 * Holds the ordered Elements of one page and lays them out: prepare walks the list once, placing
 * each element in rows with 6-pixel gaps and rescaling its font to the app's size, then records
 * the total height. replaceElement swaps one element, asking the server for it by id when none is
 * given. Reads and writes of elements are done while holding the elements vector's lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import ru.calravo.mobile.App;

public final class Page {
	public boolean visible = true;
	public boolean locked = false;
	public boolean dirty = false;

	/**
	 * Static, so the images are shared by every page; selectById copies from here.
	 */
	public static ImageItem[] images = null;

	public Command2 menu = null;

	public int index = 0;
    public int height = 0;
    public int selectedIndex = -1;
    /**
     * Taken from the sizes at construction time: a screen width of 240 and a canvas width of 240
     * give -4, until setTop changes it.
     */
    public int top =
		App.screenWidth - 4 - App.canvas.getWidth();
    public String title = null;

    public int spacing = ColorPalette.scale(50);

    public final Vector elements = new Vector();
    public boolean prepared = false;
    /**
     * An active page goes on the page stack when another is pushed over it.
     */
    public boolean active = true;
    /**
     * Menu item that leaves the page, if it has one; the scroll position is kept when set.
     */
    public Command2 backCommand = null;
    public boolean logPosition = false;
    public int backgroundColor = ColorPalette.get(50);
    public final byte type;
    public byte flags = 0;
    public byte[] data = null;

    public Page(String title) {
    	this(title, (byte) 1, (byte) 0);
    }

    public Page(String title, byte type, byte flags) {
    	this.title = title;
    	this.type = type;
    	this.flags = flags;
    }

    public final void setTop(int top) {
    	this.top = top;
    }

    public final void addElement(final Element e) {
    	synchronized (elements) {
    		elements.addElement(e);
    	}
    }

    /**
     * Each image whose iconId matches is appended again, so a repeated id adds duplicates; id 0
     * adds nothing.
     */
    public final void selectById(int id) {
    	if (images == null || id == 0) return;

    	for (int i = 0; i < images.length; i++) {
    		if (images[i].iconId == id) {
				selectedIndex = 0;
				addElement(images[i]);
    		}
    	}
    }

    public final String toString() {
    	return "[" + type + "] " + title;
    }

    /**
     * An element with newLine false starts a new row at x 2, below the previous row. For example,
     * the first element, if it isn't a Label, Divider or FillBox, lands at y 6 + 0 + 6 = 12.
     */
    public final void prepare() {
		long b = System.currentTimeMillis();

		int startX = 2;
		int startY = 6;
		int rowHeight = 0;
		int elementHeight = 0;
		boolean lastGroup = false;
		boolean groupElement = false;
		Element element;

		synchronized (elements) {	
			for (Enumeration e = elements.elements(); e.hasMoreElements();) {
		        element = (Element) e.nextElement();
		        
		        groupElement = element instanceof Label
		        		|| element instanceof Divider
		                || element instanceof FillBox;

		        if (!element.newLine) {
		        	startX = 2;
		        	startY += rowHeight;

		        	// The 6-pixel gap is skipped when a Label, Divider or FillBox follows another
		        	// of these, and for a FillBox after any other element.
		        	if (!groupElement || !lastGroup && !(element instanceof FillBox))
		        		startY += 6;

		        	rowHeight = 0;
		        }

		        // A FillBox keeps its own rowX; every other element stores its x there.
		        if (!(element instanceof FillBox))
		        	element.rowX = startX;

		        element.y = startY;
		        element.font = Font.getFont(
		        		element.font.getFace(), 
		        		element.font.getStyle(), 
		        		App.getFont().getSize());
		        element.layout(startX, startY, rowHeight, this.top);
		        
		        elementHeight = element.getHeight();
		        // The row height resets when the element moved to another bottom, and grows when
		        // the element is taller.
		        if (startY != element.getBottom() || rowHeight < elementHeight)
		        	rowHeight = elementHeight;

		        startX = element.getNextX();
		        startY = element.getBottom();

		        lastGroup = groupElement;
	        }

			// A trailing 6-pixel gap is added when the page ends with a Label, Divider or FillBox.
			height = startY + rowHeight + (lastGroup ? 6 : 0);
		}
		prepared = true;

		b = System.currentTimeMillis() - b;
		
		System.out.println("Total page prepare time: " + b);
	}

    /**
     * With bit 1 of imageChange set, the element is put in place and the whole page is prepared
     * again; otherwise it takes the old element's position and nothing else moves. Any exception
     * is swallowed.
     */
    public final void replaceElement(byte index, short primaryElementId, 
    		byte imageChange, Element element) {
    	try {
    		// an element not sent along is requested from the server by its id
			if (element == null) {
		 		PacketWriter resp = new PacketWriter((short) 68);
		 		resp.writeShort(primaryElementId);
		 		PacketSender.enqueue(resp);
		 		return;
			}

			if (element == null || index < 0 
					|| index >= elements.size()) return;

			synchronized (elements) {
				if ((imageChange & 1) != 0) {
					elements.setElementAt(element, index);
					prepare();
				} else {
					Element current = (Element)elements.elementAt(index);
					element.layout(
							current.rowX, 
							current.y, 
							current.getIndent(), 
							top);
					elements.setElementAt(element, index);
				}
			}
    	} catch (Exception e) {
		}
	}
}
