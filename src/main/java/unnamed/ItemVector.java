/*
 * Keeps Filter entries and can keep them ordered on insert. addElement is routed to addSorted,
 * which orders by compareByGroup when sortMode is -127, by compareTo for other nonzero modes, and
 * simply appends when sortMode is 0. The overridden set and insert methods cast their argument to
 * Filter, so a non-Filter object fails with ClassCastException.
 */
package unnamed;

import java.util.Vector;

public final class ItemVector extends Vector {
    /**
     * Fixed at construction; 0 means unsorted.
     */
    private final byte sortMode;

    public ItemVector(int initialCapacity, byte sortMode) {
        super(initialCapacity, 8);
        this.sortMode = sortMode;
    }

    public final int indexOfItem(Filter frameElement) {
        for (int i = 0; i < elementData.length; i++)
            if (frameElement.equals(elementData[i])) return i;
        return -1;
    }

    public final Filter itemAt(int index) {
        if ((index < 0) || (index >= elementCount)) return null;
        if (elementData[index] == null) return null;
        return (Filter) elementData[index];
    }

    public final void setElementAt(Object object, int index) {
        super.setElementAt((Filter) object, index);
    }

    public final void insertElementAt(Object obj, int index) {
        super.insertElementAt((Filter) obj, index);
    }

    public final void insertItem(Filter frameElement, int index) {
        super.insertElementAt(frameElement, index);
    }

    public final void addElement(Object obj) {
        addSorted((Filter) obj);
    }

    /**
     * Scans from the front and inserts before the first element that the new filter compares
     * greater than. Order therefore stays non-increasing, and a filter equal to existing ones
     * lands after them; with no such element it goes at the end.
     */
    public final void addSorted(Filter filter) {
        if (sortMode != 0) { //Sorted vector:
            int index = 0;
            while (true) {
                if (index < elementCount) {
                    Filter iter = (Filter) elementData[index];
                    int order;

                    switch (sortMode) {
                        case -127:
                            order = filter.compareByGroup(iter);
                            break;
                        default:
                            order = filter.compareTo(iter);
                    }

                    if (order <= 0) {
                        index++;
                        continue;
                    }
                }
                super.insertElementAt(filter, index);
                return;
            }
        } else { //Unsorted: just add
            super.addElement(filter);
        }
    }

    public final String toString() {
        if (elementData == null) return null;
        if (elementCount == 0) return "Empty vector";
        // Shows the first element's class name with the backing array's capacity, not the element
        // count.
        return elementData[0].getClass().getName() + "[" + elementData.length + "]";
    }
}
