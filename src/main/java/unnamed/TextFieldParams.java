package unnamed;

/**
 * What a text input is opened with: its kind, first text, title, position, size and constraints.
 */
public final class TextFieldParams {
    public final byte kind;
    public final String text;
    public final String title;
    public final int position;
    public final short maxSize;
    public final int constraints;

    public TextFieldParams(byte kind, String text, String title, int position, short maxSize, int constraints) {
        this.kind = kind;
        this.text = text;
        this.title = title;
        this.position = position;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }
}
