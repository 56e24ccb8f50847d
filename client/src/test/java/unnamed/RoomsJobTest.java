package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.iIMQueue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Conference rooms through the client's start (iIM.main) against the in-process server: a room
 * made from the contact list's File menu is listed in its rooms tab, it is joined by itself at
 * the next login, and an invitation another user sends is accepted in the client, which joins that
 * room and shows what is said there, with its sound; logging out closes the rooms' windows.
 */
class RoomsJobTest {

    @Test
    void roomListedJoinedAtLoginAndInvitationAccepted() throws Exception {
        // Alice's client is started with no plug-ins.
        final Communicator contacts = Gui.start("alice", null);
        // The room is added after the prompt is answered, so the list's size is polled rather than
        // read at once.
        Gui.answer(contacts.newRoomItem, "sales");
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return contacts.roomList.getModel().getSize() == 1;
            }
        });
        assertEquals("sales", contacts.roomList.getModel().getElementAt(0));

        Gui.click(contacts.logoutItem);
        // The second login must join "sales" by itself, so a ChatFrame with that title shows
        // without any click.
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "alice", "alice", false);
        assertEquals("sales", ((ChatFrame) Gui.showing(ChatFrame.class)).getTitle());

        // bob makes his room, invites alice, who says yes, and talks there
        ConnectionFactory bob = TestServer.connect("bob", "bob");
        bob.login();
        Room bobs = new Room("bobs", "example.com");
        bob.addRoom(bobs, false);
        DestinationAccessControlList acl = bob.getDestinationACL(bobs);
        // With WRITE as the default, others such as alice can write in bob's room.
        acl.setDefault(DestinationAccessControlList.WRITE);
        bob.setDestinationACL(acl, bobs);
        // Bob is in his room before he invites, so the room exists with him in it.
        bob.createConnection(bobs).start();
        QueueMsg invite = new QueueMsg();
        invite.setContentType(ConnectionFactory.ID_MSGTYPE_INVITE);
        invite.addTo(new iIMQueue("alice@example.com"));
        // The body is the shown text, the room and two empty slots. Alice's client shows that
        // text.
        invite.setBody(new Object[] { "Bob Brown invites you to a conference.", bobs, null, null });
        bob.addMsg(invite);
        assertEquals("Bob Brown invites you to a conference.", Gui.closeMessage());
        final ChatSession[] s = new ChatSession[1];
        // The windows are searched until a showing ChatFrame titled "bobs" holds a ChatSession.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                Window[] all = Window.getWindows();
                for (int i = 0; i < all.length; i++)
                    if (all[i] instanceof ChatFrame && all[i].isShowing() && "bobs".equals(((ChatFrame) all[i]).getTitle()))
                        s[0] = (ChatSession) Gui.find(all[i], ChatSession.class, null);
                return s[0] != null;
            }
        });
        // Bob speaks only once alice's room connection is started, so his line is not missed.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return ChatSession.roomConnectionOf(s[0]) != null && ChatSession.roomConnectionOf(s[0]).isStarted();
            }
        });
        // what bob says there sounds at alice's
        SoundsTest.soundsOn();
        // Recording starts before bob's message, so the receive sound is caught.
        final ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        RoomMsg m = new RoomMsg();
        m.setContentType(ConnectionFactory.ID_MSGTYPE_CHAT);
        m.setTo(new Destination[] { bobs });
        m.setBody("Hello Alice");
        bob.addMsg(m);
        RoomsTest.awaitText(s[0], "Hello Alice");
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return out.toString().contains("receive.wav");
            }
        });
        bob.close();

        // logging out closes the room windows
        Gui.click(contacts.logoutItem);
        // Logout is done when no ChatFrame is showing.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                Window[] all = Window.getWindows();
                for (int i = 0; i < all.length; i++)
                    if (all[i] instanceof ChatFrame && all[i].isShowing())
                        return false;
                return true;
            }
        });
    }
}
