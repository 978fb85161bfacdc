/*
 * Shows an exclusive choice list filled from the items of a TextButton and preselects the item
 * equal to its current text. The constructor displays the form at once. OK copies the chosen
 * string into the button's text, and both commands go back to the main screen.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

/**
 * Performs group selection and reports user action to hosting component.
 */
public final class GroupPickForm extends Form implements CommandListener {
    private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);
    private final Command okCommand = new Command("Ок", Command.OK, 0);

    /**
     * Dialog choices.
     * Populated with group names.
     */
    private final ChoiceGroup choiceGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);

    /**
     * Text button to edit.
     */
    private final TextButton group;

    public GroupPickForm(final TextButton group) {
        super("");

        this.append(choiceGroup);

        this.group = group;

        for (int i = 0; i < group.items.length; i++) {
            choiceGroup.append(group.items[i], null);
            // If several items match the text, the last match stays selected. If none match, the
            // exclusive group keeps its default first selection.
            if (group.text.equals(choiceGroup.getString(i))) {
                choiceGroup.setSelectedIndex(i, true);
            }
        }

        addCommand(okCommand);
        addCommand(cancelCommand);

        setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    public final void commandAction(final Command cmd, final Displayable screen) {
        if (cmd.equals(okCommand)) {
            final String name = choiceGroup.getString(choiceGroup.getSelectedIndex());
            group.text = name;
        }
        // Runs for both commands, so Cancel returns here with the button text unchanged.
        Yapp.display.setCurrent(App.mainScreen);
        BaseScreen.dirty = true;
    }
}
