package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MenuActionListener
implements ActionListener
{
    private final ChatEditor owner;

    MenuActionListener(ChatEditor paramChatPanel2)
    {
        owner = paramChatPanel2;
    }

    public final void actionPerformed(ActionEvent e)
    {
        Object localObject = e.getSource();
        // ChatEditor exposes its menu items through static accessors, so the source is matched by
        // identity.
        if (localObject == ChatEditor.getViewSourceItem(owner))
            HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(owner.editor), ChatEditor.resourceBundle.getString("Source"));
        else if (localObject == ChatEditor.getPrintItem(owner))
            MessageActions.print(owner.frame, owner.frame.getTitle(), owner.editor);
        else if (localObject == ChatEditor.getAttachItem(owner))
            owner.panelModel.chooseAttachment();
    }
}
