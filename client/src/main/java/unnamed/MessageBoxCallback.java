package unnamed;

/**
 * Told which button (0 yes, 1 no, 2 cancel) of a non-modal message box was chosen; the box
 * closes when this returns true.
 */
interface MessageBoxCallback
{
    /**
     * Returning false keeps the box open, so the user can choose again.
     */
    boolean resultChosen(int result);
}
