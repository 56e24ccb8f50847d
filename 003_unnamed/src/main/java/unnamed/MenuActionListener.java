package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MenuActionListener
implements ActionListener
{
    private final ChatPanel2 owner;

    MenuActionListener(ChatPanel2 paramChatPanel2)
    {
        owner = paramChatPanel2;
    }

    public final void actionPerformed(ActionEvent e)
    {
        Object localObject = e.getSource();
        // ChatPanel2 exposes its menu items through static accessors, so the source is matched by
        // identity.
        if (localObject == ChatPanel2.getViewSourceItem(owner))
            HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(owner.editor), ChatPanel2.resourceBundle.getString("Source"));
        else if (localObject == ChatPanel2.getPrintItem(owner))
            MessageActions.print(owner.frame, owner.frame.getTitle(), owner.editor);
        else if (localObject == ChatPanel2.getAttachItem(owner))
            owner.panelModel.chooseAttachment();
    }
}
