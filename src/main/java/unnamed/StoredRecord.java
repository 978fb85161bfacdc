/*
 * Holds one typed value under a numeric id and converts it to and from a single "type;id;payload"
 * line. The type code chooses the payload: 1 is a flag written as 1 or 0, 2 is a timestamp, 3 is
 * an int, 4 is text optionally preceded by a level, and 5 is tab-joined fields. The parsing
 * constructor reads the form that toString writes, and any type outside these serializes as
 * "-1;0".
 */
package unnamed;

import java.util.Vector;

public final class StoredRecord {

    public int id;
    public int level;
    public int type;
    public boolean flag;
    public String text;
    public int value;
    public long timestamp;
    public String[] fields;

    /**
     * A null text is stored as "", so toString never writes null.
     */
    public StoredRecord(final int id, final int level, final int type, final String text) {
        this.id = id;
        this.level = level;
        this.type = type;
        this.text = ((text != null) ? text : "");
    }

    public StoredRecord(final int id, final int level, final int type, final String[] fields) {
        this.id = id;
        // Every constructor except the text one sets level to 0 whatever is passed.
        this.level = 0;
        this.type = type;
        this.fields = fields;
    }

    public StoredRecord(final int id, final int level, final int type, final long timestamp) {
        this.id = id;
        this.level = 0;
        this.type = type;
        this.timestamp = timestamp;
    }

    public StoredRecord(final int id, final int level, final int type, final boolean flag) {
        this.id = id;
        this.level = 0;
        this.type = type;
        this.flag = flag;
    }

    public StoredRecord(final int id, final int level, final int type, final int value) {
        this.id = id;
        this.level = 0;
        this.type = type;
        this.value = value;
    }

    public StoredRecord(final String s) {
        final String[] split;
        if ((split = split(s, ";")).length < 2) {
            return;
        }
        type = Integer.parseInt(split[0]);
        id = Integer.parseInt(split[1]);
        if (type == 1) {
            flag = (Integer.parseInt(split[2]) == 1);
        } else if (type == 3) {
            value = Integer.parseInt(split[2]);
        } else if (type == 2) {
            // An empty payload, as in "2;5;", reads as 0, because split keeps empty trailing
            // pieces.
            timestamp = (split[2].equals("") ? 0L : Long.parseLong(split[2]));
        }
        else if (type == 4) {
            // "4;7;2;abc" gives level 2 and text "abc", while "4;7;abc" gives text "abc" with
            // level 0. The text is the rest of the line, so "4;7;0;a;b" gives text "a;b".
            if (split.length > 3) {
                level = Integer.parseInt(split[2]);
                text = s.substring(split[0].length() + split[1].length() + split[2].length() + 3);
            } else {
                text = split[2];
            }
        } else if (type == 5) {
            fields = split(s.substring(split[0].length() + split[1].length() + 2), "\t");
        }
    }

    public final String toString() {
        switch (type) {
            case -1: {
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").
                        append((text != null) ? text : "").toString();
            }
            case 1: {
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").append(flag ? "1" : "0").toString();
            }
            case 2: {
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").append(timestamp).toString();
            }
            case 4: {
                // A level of 0 is left out, which matches the three-part form the parser reads
                // back, unless the text holds a semicolon.
                if (level > 0 || (text != null && text.indexOf(';') >= 0)) {
                    return new StringBuffer().append("").append(type).append(";").append(id).append(";").append(level).append(";").append((text != null) ? text : "").toString();
                }
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").append((text != null) ? text : "").toString();
            }
            case 3: {
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").append(value).toString();
            }
            case 5: {
                return new StringBuffer().append("").append(type).append(";").append(id).append(";").append(StringUtil.join(fields, "\t")).toString();
            }
            default: {
                return "-1;0";
            }
        }
    }

    /**
     * Returns every piece between separators, including empty ones and the trailing piece.
     * Example: "1;5;" gives ["1","5",""]. A string without the separator gives itself alone.
     * Returns null when s is null.
     */
    private static String[] split(String s, final String search) {
        if (s != null) {
            final Vector vector = new Vector();
            int indexOf;
            for (indexOf = s.indexOf(search); indexOf >= 0; indexOf = s.indexOf(search)) {
                vector.addElement(s.substring(0, indexOf));
                s = s.substring(indexOf + search.length());
            }
            vector.addElement(s);
            final String[] array = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                array[i] = (String) vector.elementAt(i);
            }
            vector.setSize(0);
            return array;
        }
        return null;
    }
}
