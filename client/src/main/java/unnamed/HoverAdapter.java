package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverAdapter extends MouseAdapter {
    private final HoverTarget owner;

    HoverAdapter(HoverTarget owner) {

        this.owner = owner;
    }

    public final void mouseEntered(MouseEvent e) {
        // Only entering the owner itself is handled; leaving never resets the hover state here.
        if (e.getSource() == owner)
            owner.setHovered(true);
    }
}
