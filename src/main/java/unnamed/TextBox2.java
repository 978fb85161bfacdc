/*
 * A TextBox for writing a message, built from a TextFieldParams. It carries send, glyph and cancel
 * commands, and the test code passes these fields back to the chat's commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * The text box a message is written in, with send, glyphs and cancel commands.
 */
public final class TextBox2 extends TextBox {
    public final Command sendCommand = new Command("Отправить", Command.OK, 1);
    public final Command symbolsCommand = new Command("Смайлы", Command.SCREEN, 2);
    public final Command cancelCommand = new Command("Отмена", Command.BACK, 3);

    public TextBox2(TextFieldParams params) {
        // An empty title gets a default caption. Null text becomes empty, and longer text is cut
        // to maxSize, since TextBox refuses text longer than its maximum size. For example,
        // "Привет!" with maxSize 5 becomes "Приве".
        super(params.title.length() > 0 ? params.title : "Сообщение",
                params.text == null ? "" : params.text.length() > params.maxSize
                        ? params.text.substring(0, params.maxSize) : params.text,
                params.maxSize, params.constraints);
        addCommand(sendCommand);
        addCommand(symbolsCommand);
        addCommand(cancelCommand);
    }
}
