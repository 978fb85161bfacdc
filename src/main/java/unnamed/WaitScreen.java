/*
 * Shows a full-screen wait message and nothing else: it offers no commands, and its selection and
 * activation hooks do nothing. paint fills the screen with one palette colour and draws the
 * message centred in another.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

public final class WaitScreen extends BaseScreen 
{

    public final Command2 getCommands() 
    {
        return null;
    }

    protected final void onSelect(int index)
    {
    }

    protected final void onDeselect(int index) 
    {
    }

    protected final void setActive(boolean active) 
    {
    }

    public final int getKind() 
    {
        return 5;
    }

    public final void paint(Graphics g)
    {
        // Palette entries 50 and 51 supply the background and the text colour.
        g.setColor(ColorPalette.get(50));
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        g.setColor(ColorPalette.get(51));
        String text = "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
        // The text is centred: a screen height of 320 and a font height of 16 give y = 152.
        App.drawText(g,  App.screenWidth / 2 - App.textWidth(text, App.getFont()) / 2, App.screenHeight / 2 - App.getFontHeight() / 2, text, ColorPalette.get(51));
    }
}
