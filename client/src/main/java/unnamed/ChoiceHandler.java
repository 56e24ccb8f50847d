package unnamed;

/**
 * Acts on the option the user chose (a JOptionPane YES/NO/CANCEL value); false keeps the
 * question open.
 */
public interface ChoiceHandler
{
    /**
     * Returning true means the choice was acted on and the question may close.
     */
    public boolean onChoice(int choice);
}
